/*
 * Decodes the audio track of a live stream transcoding session through a native decoder and feeds
 * the decoded frames to the session's audio encoder workers. Callers queue packets with
 * handlePacket; run pops them under the lock taken from the audio session, reserves a decoder
 * frame slot, and calls processPacket outside the lock. processPacket forwards packets to
 * pass-through encoders and builds codec info from a config packet or from an early packet. It
 * creates the native decoder and sets up the encoders once each, then decodes frames and hands
 * each non-pass-through encoder a marker for the decoded slot. Encoders release a slot through
 * markEncoderFrameDone.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.util.Iterator;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class TranscoderWorkerAudioDecoder extends TranscoderWorkerBase 
{
	/**
	 * Source this decoder is bound to; createDecoder sets its log-stop flag once the native
	 * decoder is initialized.
	 */
	private TranscoderStreamSourceAudio streamSource = null; 

	private TranscoderWorkerAudioEncoder encoderWorker = null;
	private TranscoderSessionAudio sessionAudio = null;
	/**
	 * Stays true until the first packet that completes codec configuration has been handled, so
	 * the native decoder is created at most once per worker.
	 */
	private boolean decoderInitPending = true;
	/**
	 * Stays true until setupEncoder has been called on every encoder worker, which happens once,
	 * on the same packet that clears decoderInitPending.
	 */
	private boolean encoderSetupPending = true;
	// replaced by the MP3 layer once an MP3 header has been parsed
	private int mp3DecoderImplementation = 3;
	
	/**
	 * Must run before any other method: it takes the lock from the audio session, so every
	 * synchronized block here shares that session's monitor.
	 */
	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStreamSourceAudio streamSource)
	{
		super.init(liveStreamTranscoder);
		
		this.sessionAudio = transcodingSession.getSessionAudio();
		this.lock = this.sessionAudio.getLock();
		this.streamSource = streamSource;
	}
	
	/**
	 * Called only after the first frame has been decoded, when the real channel count and sample
	 * rate are known; a failed first native call skips the allocation.
	 */
	private final void createDecoderBuffers(int codecId, int channels, int sampleRate)
	{
		try
		{
			TranscoderLongByReference nResult = new TranscoderLongByReference();
	
			// The buffer ring has getDecoderTotalFrames slots, the same count used as the modulus
			// for frame slots in processPacket.
			nResult.value = nativeSession.audioDecoderBuffersCreate(nativeObj, sessionAudio.getDecoderTotalFrames());
			doNativeLogging();
			if (nResult.value != 0)
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.substring("", 19 * 3)+nResult.value);
			else
			{
				// Input buffer size defaults to 1024 and is replaced for MP3 (codec 2) and AAC
				// (codec 10) by the native session's sample buffer sizes.
				long inbufferSize = 1024L;
				
				switch(codecId)
				{
					case 2: // MP3
						inbufferSize = TranscoderSessionNative.MP3_SAMPLEBUFFER_SIZE;
						break;
					case 10: // AAC
						inbufferSize = TranscoderSessionNative.AAC_SAMPLEBUFFER_SIZE;
						break;
					default:
						break;
				}
				
				nResult.value = nativeSession.audioDecoderBuffersAllocate(nativeObj, inbufferSize, channels, sampleRate);
				doNativeLogging();
				if (nResult.value != 0)
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.toString(13 * 41, "")+nResult.value);			
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderWorkerAudioDecoder.class).error(FileChunk.toString(434 / 90, "")+e.toString());
		}
	}

	/**
	 * Creates and initializes the native decoder, then logs the codec info already stored in the
	 * audio session; each native failure is logged and stops the remaining steps.
	 */
	private final void createDecoder(int codecId)
	{
		try
		{
			TranscoderLongByReference nResult = new TranscoderLongByReference();

			int decodecImplementation = liveStreamTranscoder.getDecoderAudioImplementation(codecId);
			// MP3 ignores the configured implementation and uses the layer read from the MP3
			// header in processPacket, or 3 if no header has been parsed.
			if (codecId == 2) // MP3
				decodecImplementation = mp3DecoderImplementation;
				
			nResult.value = nativeSession.audioDecoderCreate(nativeObj, codecId, decodecImplementation);
			doNativeLogging();
			if (nResult.value != 0)
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.toString(23 - -7, "")+nResult.value);
			else
			{
				nResult.value = nativeSession.audioDecoderInitialize(nativeObj);
				doNativeLogging();
				if (nResult.value != 0)
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.toString(632 / 91, "")+nResult.value);
				else
				{							
					MediaCodecInfoAudio info = sessionAudio.getCodecInfo();
					
					StringBuffer sb = new StringBuffer();
					if (info != null)
					{
						sb.append(Base64.substring("", 46 - 23)+FLVUtils.audioCodecToString(info.getCodecId())+Base64.substring("", 10 - -26));
						// For AAC and MP3 the object type is logged as a profile name; for other
						// codecs it is logged as the raw number.
						sb.append(FileChunk.toString(39 * 61, "")+(info.getCodecId()==10||info.getCodecId()==2?AACUtils.profileObjectTypeToString(info.getAudioObjectType()):info.getAudioObjectType()+"")+FileChunk.toString(-24 - 48, ""));
						sb.append(Base64.substring("", 22 - 17)+info.getAudioSampleFrequency()+Base64.substring("", -26 - -12));
						sb.append(Base64.substring("", 53 * 53)+info.getAudioChannels());
					}
					WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).info(sb.toString(), null, Base64.substring("", 55 * 29), "", 200,liveStreamTranscoder.getStreamName());
					this.streamSource.setLogStop(true);
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderWorkerAudioDecoder.class).error(FileChunk.toString(2 + 98, "")+e.toString());
		}
	}
	
	/**
	 * Reports pending decoder work only while the worker is active, read under the session lock.
	 */
	@Override
	protected boolean isWorkWaiting()
	{
		synchronized(this.lock)
		{
			if (this.active)
				return sessionAudio.isDecoderWorkWaiting();
			return false;
		}
	}
	
	/**
	 * Wraps the packet and queues it in the audio session, then lets the base class decide whether
	 * a run is needed; the lock keeps the queue and run state consistent with run().
	 */
	public void handlePacket(IMediaStream stream, AMFPacket amfPacket)
	{
		synchronized(this.lock)
		{
			TranscoderAMFPacketHolder packetHolder = new TranscoderAMFPacketHolder(amfPacket);
			sessionAudio.addPacket(packetHolder);
			runIfNeeded();
		}
	}

	/**
	 * An encoder reports that it has finished with a decoder frame slot; this can free a slot and
	 * make getDecoderNextFrame return a frame again.
	 */
	public void markEncoderFrameDone(long decoderFrame)
	{
		synchronized(this.lock)
		{
			sessionAudio.markEncoderFrameDone(decoderFrame);
			runIfNeeded();
		}
	}	
	
	public void incDecoderCurrentFrame()
	{
		synchronized(this.lock)
		{
			sessionAudio.incDecoderCurrentFrame();
			runIfNeeded();
		}
	}
	
	/**
	 * Drains queued packets until the worker is inactive, no frame slot is free, the queue is
	 * empty, or more than maxCycleCount packets have been decoded in this call.
	 */
	public void run()
	{
		int runCount = 0;
		// Slot number from getDecoderNextFrame; a negative value means no slot is free, which ends
		// the run.
		long decoderFrame = -1L;
		while(true)
		{
			try
			{
				AMFPacket amfPacket = null;
				boolean bDecode = true;
				boolean doneWorking = false;
				synchronized(this.lock)
				{
					if (this.active)
					{
						// Caps one run at maxCycleCount plus one decoded packets so other work can
						// be scheduled; skipped packets do not count.
						if (runCount > maxCycleCount)
						{
							doneWorking = true;
						}
						else
						{
							decoderFrame = sessionAudio.getDecoderNextFrame();
							if (decoderFrame < 0)
								doneWorking = true;
							else
							{
								TranscoderAMFPacketHolder packetHolder = sessionAudio.popPacket();
								if (packetHolder != null)
								{
									amfPacket = packetHolder.packet;
									if (amfPacket != null)
									{
										// When the decoder filter equals 255, only codec config
										// packets are decoded; others are popped and dropped
										// without counting toward runCount.
										if (!FLVUtils.isAudioCodecConfig(amfPacket) && sessionAudio.getDecoderFilter() == 255)
											bDecode = false; // skip packets when decoder filter is active
									}
									if(bDecode)
										runCount++;
								}
								else
									doneWorking = true;
							}
						}
					}
					else
						doneWorking = true;

					// Clears isRunning and calls runIfNeeded before leaving the lock, so work
					// queued during this run is not left waiting.
					if (doneWorking)
					{
						this.isRunning = false;
						runIfNeeded();
						break;
					}					
				}
				
				// Decoding runs outside the lock so producers and encoders can keep calling in
				// while native work is in progress.
				if (bDecode)
					processPacket(amfPacket,decoderFrame);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderWorkerAudioDecoder.class).error(FileChunk.toString(6 + 8, "")+e.toString());
			}
		}
	}

	/**
	 * Handles one packet with the frame slot reserved for it; every failure is logged and the
	 * packet is abandoned without retry.
	 */
	private final void processPacket(AMFPacket amfPacket, long decoderFrame)
	{
		try
		{
			TranscoderLongByReference nResult = new TranscoderLongByReference();
			
			long totalDecoderFrames = sessionAudio.getDecoderTotalFrames();		
			
			List<TranscoderWorkerAudioEncoder> audioEncoderWorkers = transcodingSession.getAudioEncoderWorkers();
	
			boolean bDecode = true;
			// Only packets of type 8 are handled; anything else, including a null packet, is
			// ignored.
			if (amfPacket != null && amfPacket.getType() == 8)
			{
				if (sessionAudio.getPassThroughCount() > 0)
				{
					Iterator<TranscoderWorkerAudioEncoder> encoderWorkerIterator = audioEncoderWorkers.iterator();
					int busyEncoderCount = 0;
					while(encoderWorkerIterator.hasNext())
					{
						TranscoderWorkerAudioEncoder encoderWorker = encoderWorkerIterator.next();
						if (encoderWorker.isPassThrough())
							encoderWorker.addPassThroughPacket(amfPacket);
						else
							busyEncoderCount++;
					}
					// If every encoder is pass-through, nothing needs decoding: the frame is
					// counted as sent and all encoder frames are marked done at once. Codec info
					// is still parsed below before returning.
					if (busyEncoderCount == 0)
					{
						bDecode = false;
						synchronized(this.lock)
						{
							sessionAudio.incDecoderSentFrames();
							sessionAudio.markEncoderAllFramesDone();
						}
					}
				}

				boolean bInfo = false;
				boolean bConfigComplete = false;
	    		boolean bAACConfig = FLVUtils.isAudioCodecConfig(amfPacket);
	    		byte bytes[] = amfPacket.getData();
	    		int srcSize = amfPacket.getSize();
	    		
	    		int packetSize = amfPacket.getSize();
	    		// Packets of two bytes or fewer carry no payload and are skipped.
	    		if (packetSize > 2)
	    		{	    		
		    		long newDTS = amfPacket.getAbsTimecode();

		    		int codecId;
		    		// The payload starts after the one-byte audio header; for AAC a second header
		    		// byte is skipped, so a 200-byte AAC packet gives 198 payload bytes from
		    		// offset 2.
		    		int ptr = 1;
	
					codecId = FLVUtils.getAudioCodec(bytes[0]);	    		

	    			if (codecId == 10) // AAC
	    				ptr++;
	    			
		    		if(bAACConfig)
		    		{
		    			switch(codecId)
		    			{
		    				case 10: // AAC
			    				AACFrame frame = AACUtils.decodeAACCodecConfig(bytes,ptr);	    						
								if (frame!=null)
								{
									// The stored codec config is everything after the AAC header
									// bytes, so its length is the packet size minus ptr.
									byte codecConfig[] = new byte[amfPacket.getSize()-ptr];
									System.arraycopy(bytes, ptr, codecConfig, 0, codecConfig.length);
									
									MediaCodecInfoAudio codecInfo = new MediaCodecInfoAudio();
									codecInfo.setCodecId(10);
									codecInfo.setAudioObjectType(frame.getProfileObjectType());
									codecInfo.setAudioSamplesPerFrame(frame.getSampleCount());
									codecInfo.setAudioChannels(frame.getChannels());
									codecInfo.setAudioSampleFrequency(frame.getSampleRate());	
									codecInfo.setCodecConfig(codecConfig);								
									sessionAudio.setCodecInfo(codecInfo);
									liveStreamTranscoder.notifySessionAudioDecodeCodecInfo(codecInfo);
								}
	    						break;
	    				}
		    			// A config packet completes configuration even when the AAC config cannot
		    			// be parsed or the codec is not AAC.
		    			bConfigComplete = true;
	    			} 	
		    		else if (this.decoderInitPending || this.encoderSetupPending)
		    		{
		    			switch(codecId)
		    			{
			    			// Codec 11 has no config packet, so fixed parameters are published:
			    			// one channel, 16000 Hz, 320 samples per frame.
			    			case 11:
			    			{
								MediaCodecInfoAudio codecInfo = new MediaCodecInfoAudio();
								codecInfo.setCodecId(11);
								codecInfo.setAudioObjectType(1);
								codecInfo.setAudioSamplesPerFrame(320);
								codecInfo.setAudioChannels(1);
								codecInfo.setAudioSampleFrequency(16000);		
								sessionAudio.setCodecInfo(codecInfo);
								liveStreamTranscoder.notifySessionAudioDecodeCodecInfo(codecInfo);
								bConfigComplete = true;			    				
			    				break;
			    			}
			    			// Codecs 7 and 8 also get fixed parameters (one channel, 16000 Hz,
			    			// 1024 samples); the sample rate actually used for decoding is set
			    			// later from the RTP track.
			    			case 7:
			    			case 8:
			    			{
								MediaCodecInfoAudio codecInfo = new MediaCodecInfoAudio();
								codecInfo.setCodecId(codecId);
								codecInfo.setAudioObjectType(0);
								codecInfo.setAudioSamplesPerFrame(1024);
								codecInfo.setAudioChannels(1);
								codecInfo.setAudioSampleFrequency(16000);		
								sessionAudio.setCodecInfo(codecInfo);
								liveStreamTranscoder.notifySessionAudioDecodeCodecInfo(codecInfo);
								bConfigComplete = true;			    				
			    				break;
			    			}
			    			case 2: // MP3
			    			{
			    				// An MP3 frame header needs four bytes after the one-byte audio
			    				// header, so packets under five bytes are left until a later
			    				// packet.
			    				if(packetSize < 5)
			    					break;
			    				
			    				byte[] header = new byte[4];

			    				MP3HeaderData h = new MP3HeaderData();
			    				System.arraycopy(amfPacket.getData(), 1, header, 0, 4);
			    				// A result of zero means the four bytes did not form a valid MP3
			    				// header; configuration stays pending and the next packet is
			    				// tried.
			    				int mp3HeaderMode = MP3BufferedDecoder.syncHeader((byte)0x00, header, h);
			    				if (mp3HeaderMode == 0)
			    					break;
			    				MP3BufferedDecoder.decodeHeader(mp3HeaderMode, 0, h);
			    				
			    				// Header mode 3 maps to one channel; modes 0 to 2 map to two.
			    				int channels = 2;
			    				switch(h.h_mode)
			    				{
			    					case 0: // stereo
			    						channels = 2;
			    						break;
			    					case 1: // joint stereo
			    						channels = 2;
			    						break;
			    					case 2: // dual channel
			    						channels = 2;
			    						break;
			    					case 3: // mono
			    						channels = 1;
			    						break;
			    				}
			    				
								MediaCodecInfoAudio codecInfo = new MediaCodecInfoAudio();
								codecInfo.setCodecId(2);
								codecInfo.setAudioObjectType(MP3Utils.layerToObjectType(h.h_layer));
								codecInfo.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(h));
								codecInfo.setAudioChannels(channels);
								codecInfo.setAudioSampleFrequency(MP3BufferedDecoder.frequency(h));									
								// Saves the layer so createDecoder picks the native decoder
								// implementation matching this stream.
								mp3DecoderImplementation = h.h_layer;		
								sessionAudio.setCodecInfo(codecInfo);
								liveStreamTranscoder.notifySessionAudioDecodeCodecInfo(codecInfo);
								bConfigComplete = true;			    				
			    				break;
			    			}
		    			}
		    		}
		    		
	    			// Pass-through-only sessions return here, after codec info has been updated.
	    			if (!bDecode)
	    				return;
	    			
	    			if (bConfigComplete)
	    			{
	    				if (this.decoderInitPending)
	    				{
	        				// The native decoder is created only when the session has encoders.
	        				if (sessionAudio.getEncoderCount() > 0)
	        				{
		    					createDecoder(codecId);
	        					if (bAACConfig)
	        					{
	    							nResult.value = nativeSession.audioDecoderDecodeCodecConfig(nativeObj,bytes,ptr,srcSize-ptr);
	    							doNativeLogging();
	    							if (nResult.value != 0)
	    							{
	    								WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.substring("", 25 * 59)+nResult.value);
	    								return;
	    							}
	        					}
	        				}
		    				this.decoderInitPending = false;
	    				}
	    				// Encoders are set up after the decoder so they can use the codec info set
	    				// just above.
	    				if (this.encoderSetupPending)
	    				{
	    					Iterator<TranscoderWorkerAudioEncoder> encoderWorkerIterator = audioEncoderWorkers.iterator();
	    					while(encoderWorkerIterator.hasNext())
	    					{
	    						TranscoderWorkerAudioEncoder encoderWorker = encoderWorkerIterator.next();
	    						encoderWorker.setupEncoder();
	    					}
	    					this.encoderSetupPending = false;
	    				}
	    			}
	    			
	    			// Config packets are never decoded as frames, and nothing is decoded until
	    			// both setup steps are done.
	    			if (!bAACConfig && !this.decoderInitPending && !this.encoderSetupPending && sessionAudio.getEncoderCount() > 0)
	    			{
		    			nResult.value = nativeSession.audioDecoderIsFirstFrameDecoded(nativeObj);
		    			doNativeLogging();
		    			
		    			// Zero means no frame has been decoded yet, so this packet is used to
		    			// prime the decoder with its first frame.
		    			if (nResult.value ==0)
		    			{
			    			if (codecId == 7 || codecId == 8)
			    			{
			    				// Codecs 7 and 8 are primed with a 9-byte config instead of packet
			    				// data: one marker byte, a 4-byte sample rate and a 4-byte channel
			    				// count (one channel; 8000 Hz unless the stream's RTP audio track
			    				// gives a timescale).
			    				byte[] codecConfig = new byte[9];
			    				int sampleRate = 8000;
			    				int channels = 1;
			    				
			    				String streamName = liveStreamTranscoder.getStreamName();
			    				if (streamName != null)
			    				{
				    				IMediaStream stream = liveStreamTranscoder.getAppInstance().getStreams().getStream(streamName);
				    				if (stream != null)
				    				{
					    				RTPStream rtpStream = stream.getRTPStream();
					    				if (rtpStream != null)
					    				{
					    					RTPTrack audioTrack = rtpStream.getAudioTrack();
					    					if (audioTrack != null)
					    					{
					    						sampleRate = audioTrack.getTimescale();
					    					}
					    				}
				    				}
			    				}
			    				
								int configPos=0;
								codecConfig[configPos++] = 1; // marker byte, followed by sample rate and channel count
								BufferUtils.intToByteArray(sampleRate, codecConfig, configPos, 4);configPos+=4;
								BufferUtils.intToByteArray(channels, codecConfig, configPos, 4);
								nResult.value = nativeSession.audioDecoderDecodeFirstFrame(nativeObj,codecConfig,0L,codecConfig.length);
			    			}
			    			else
			    				nResult.value = nativeSession.audioDecoderDecodeFirstFrame(nativeObj,bytes,ptr,srcSize-ptr);
			    			
			    			doNativeLogging();
			    			if (nResult.value != 0)
			    			{
			    				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.toString(3 + 66, "")+nResult.value);
			    				return;
			    			}
			    			
			    			// If priming still leaves no first frame decoded, the packet is
			    			// dropped and the next packet tries again.
			    			nResult.value = nativeSession.audioDecoderIsFirstFrameDecoded(nativeObj);
			    			if (nResult.value == 0)
			    				return;
	
			    			// Marks that this call decoded the first frame, so encoders and
			    			// buffers are initialized below with the decoder's reported format.
			    			bInfo=true;
		    			}
	
		    			// Holds the result of the first-frame check above, which is nonzero both
		    			// when priming just succeeded and when it had already succeeded on an
		    			// earlier packet.
		    			if (nResult.value !=0)
		    			{
		    				if (bInfo)
		    				{
				    			TranscoderLongByReference nSampleRate = new TranscoderLongByReference(); 
					    		nativeSession.audioDecoderGetSampleRate(nativeObj, nSampleRate);
					    		doNativeLogging();
					    		int sampleRate = (int)nSampleRate.value;
					    		
				    			TranscoderLongByReference nChannels = new TranscoderLongByReference(); 
				    			nativeSession.audioDecoderGetChannels(nativeObj, nChannels);
					    		doNativeLogging();
				    			int channels = (int)nChannels.value;						    		

								Iterator<TranscoderWorkerAudioEncoder> encoderWorkerIterator = audioEncoderWorkers.iterator();
								while(encoderWorkerIterator.hasNext())
								{
									TranscoderWorkerAudioEncoder encoderWorker = encoderWorkerIterator.next();
									encoderWorker.initializeEncoder(channels, sampleRate);
								}
								
				    			// Buffers are sized from the decoded format, not the published
				    			// codec info, which for codecs 7 and 8 can differ.
				    			createDecoderBuffers(codecId,channels,sampleRate);
				    			sessionAudio.setDecoderAudioInfo(channels, sampleRate);
		    				}

					    	// The slot index wraps over the buffer ring: with 8 total frames,
					    	// decoder frame 19 writes slot 3.
					    	nResult.value = nativeSession.audioDecoderDecodeFrame(nativeObj,bytes,ptr,srcSize-ptr,newDTS,decoderFrame % totalDecoderFrames);

					    	doNativeLogging();
					    	if (nResult.value != 0)
					    	{
					    		WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.substring("", 39 * 19)+nResult.value);
					    		return;
					    	}
					    	else
		    				{
			    				// Frame markers and the per-frame counter are updated together
			    				// under the lock so encoders cannot release the slot before its
			    				// counter exists.
			    				synchronized(this.lock)
			    				{
			    					sessionAudio.incDecoderSentFrames();
				    			
									int encoderCount = 0;
				    				Iterator<TranscoderWorkerAudioEncoder> encoderWorkerIterator = audioEncoderWorkers.iterator();
			    					while(encoderWorkerIterator.hasNext())
			    					{
			    						TranscoderWorkerAudioEncoder encoderWorker = encoderWorkerIterator.next();
			    						if (!encoderWorker.isPassThrough())
			    						{
			    							encoderCount++;
					    					TranscoderDecodedFrame frame = new TranscoderDecodedFrame();
					    					frame.decoderNextFrame = decoderFrame;
					    					encoderWorker.addEncoderFrame(frame);
			    						}
			    					}			    					
					    			// The counter records how many encoders must call
					    			// markEncoderFrameDone before the slot is reusable; it is not
					    			// added when all encoders are pass-through.
					    			if (encoderCount > 0)
					    				sessionAudio.addEncoderFrameCounter(decoderFrame, encoderCount);
			    				}	
		    				}		    				
		    			}
	        		}
	    		}
			}
		}	    		
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.substring("", 47 * 25)+e.toString());
			e.printStackTrace();
		}
	}
	
}
