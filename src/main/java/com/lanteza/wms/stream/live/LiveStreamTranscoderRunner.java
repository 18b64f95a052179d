/*
 * Delivers one stream's media packets, metadata and control commands to every named live stream
 * transcoder on a thread-pool worker, in the order they were queued. Producer methods append a
 * PacketHolder to packetQueue under lock and submit this runnable only when scheduled is false, so
 * at most one run drains the queue at a time. Each run pass removes up to maxCycleCount entries
 * and keeps per-transcoder codec state in transcoderInfos. When a codec changes it resets the
 * transcoder, and before the first AAC or H.264 packet it sends a stored codec config packet. Work
 * is forwarded only while the transcoder's license holder is valid.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoder;
import com.lanteza.wms.vhost.ThreadPool;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class LiveStreamTranscoderRunner implements Runnable
{
	/**
	 * Command codes stored in PacketHolder.type; run dispatches on them for each transcoder.
	 */
	public static final int COMMAND_PACKET = 1;
	public static final int COMMAND_RESETSTREAM = 2;
	public static final int COMMAND_CLOSE = 3;
	public static final int COMMAND_ONMETADATA = 4;
	public static final int COMMAND_SHUTDOWN = 5;
	
	private ThreadPool threadPool = null;
	private Map<String,ILiveStreamTranscoder> liveStreamTranscoders = null;
	/**
	 * Created lazily per transcoder name inside run and only touched there, which the scheduled
	 * flag keeps to one worker at a time.
	 */
	private Map<String, TranscoderInfo> transcoderInfos = new HashMap<String, TranscoderInfo>();
	/**
	 * FIFO shared by producer threads and the worker; every access is inside synchronized(lock).
	 */
	private List<PacketHolder> packetQueue = new ArrayList<PacketHolder>();
	/**
	 * True from submission until run finishes a pass, so calls made meanwhile only enqueue and
	 * never start a second worker that could reorder entries.
	 */
	private boolean scheduled = false;
	private Object lock = new Object();
	/**
	 * Per-pass cap: cycleCount 1 to 20 each remove an entry and 21 sets exit, so a queue of 50
	 * entries drains in three pool tasks of 20, 20 and 10.
	 */
	private int maxCycleCount = 20;
	private IMediaStream stream = null;
	/**
	 * Snapshot of the map's keys; run looks each transcoder up again by name on the stream and
	 * skips names that return null.
	 */
	private List<String> transcoderNames = new ArrayList<String>();
	
	/**
	 * needAudioConfig and needVideoConfig mark that a codec config packet may still have to be
	 * sent; a codec id of -1 means none seen yet.
	 */
	class TranscoderInfo
	{
		boolean needAudioConfig = true;
		boolean needVideoConfig = true;
		int videoCodecId = -1;
		int audioCodecId = -1;
		
		final void reset()
		{
			needAudioConfig = true;
			needVideoConfig = true;
			audioCodecId = -1;
			videoCodecId = -1;
		}
	}
	
	/**
	 * One queue entry; type decides which fields are used, and flag carries the isRTPPacket value
	 * for metadata entries.
	 */
	class PacketHolder
	{
		AMFPacket packet = null;
		long timecode = 0;
		boolean flag = false;
		int type = COMMAND_PACKET;
		
		public PacketHolder(int type)
		{
			this.type = type;
		}
		
		public PacketHolder(AMFPacket packet)
		{
			this.packet = packet;
			this.type = COMMAND_PACKET;
		}

		public PacketHolder(AMFPacket packet, long timecode, boolean isRTPPacket)
		{
			this.packet = packet;
			this.timecode = timecode;
			this.flag = isRTPPacket;
			this.type = COMMAND_ONMETADATA;
		}
	}
	
	public LiveStreamTranscoderRunner(IMediaStream stream, ThreadPool threadPool)
	{
		this.threadPool = threadPool;
		this.stream = stream;
	}
	
	/**
	 * The map must not be null; keys added to it later are not seen until this is called again.
	 */
	public void setLiveStreamTranscoders(Map<String,ILiveStreamTranscoder> liveStreamTranscoders)
	{
		this.liveStreamTranscoders = liveStreamTranscoders;
		transcoderNames.clear();
    	transcoderNames.addAll(this.liveStreamTranscoders.keySet());
	}
	
    /**
     * All five producer methods follow this pattern: enqueue under lock, then submit to the pool
     * only if no worker is scheduled.
     */
    public void resetTimecodes() 
    {
    	synchronized (lock)
		{
			packetQueue.add(new PacketHolder(COMMAND_RESETSTREAM));
			if (!scheduled)
			{
				scheduled = true;
				threadPool.execute(this);
			}
		}
	}

	public void handleOnMetadata(AMFPacket packet, long timecode, boolean isRTPPacket)
    {
		synchronized (lock)
		{
			packetQueue.add(new PacketHolder(packet, timecode, isRTPPacket));
			if (!scheduled)
			{
				scheduled = true;
				threadPool.execute(this);
			}
		}
	}
	
	public void handlePacket(AMFPacket packet)
	{
		synchronized (lock)
		{
			packetQueue.add(new PacketHolder(packet));
			if (!scheduled)
			{
				scheduled = true;
				threadPool.execute(this);
			}
		}
	}

	public void close()
	{
		synchronized (lock)
		{
			packetQueue.add(new PacketHolder(COMMAND_CLOSE));
			if (!scheduled)
			{
				scheduled = true;
				threadPool.execute(this);
			}
		}		
	}
	
	public void shutdown()
	{
		synchronized (lock)
		{
			packetQueue.add(new PacketHolder(COMMAND_SHUTDOWN));
			if (!scheduled)
			{
				scheduled = true;
				threadPool.execute(this);
			}
		}		
	}
	
	/**
	 * Called from run while lock is already held, which Java's reentrant monitors allow.
	 */
	private final void scheduleIfPending()
	{
		synchronized (lock)
		{
			if (!scheduled && packetQueue.size() > 0)
			{
				scheduled = true;
				threadPool.execute(this);
			}
		}
	}

	public int getMaxCycleCount()
	{
		return maxCycleCount;
	}

	public void setMaxCycleCount(int maxCycleCount)
	{
		this.maxCycleCount = maxCycleCount;
	}
	
	public void run()
	{
		// cycleCount and exit live outside the retry loop, so after an exception the pass keeps
		// its count toward maxCycleCount.
		int cycleCount = 0;
		boolean exit = false;
		stream.getName();
		stream.getStreams();
		while (true)
		{
			try
			{
				while (true)
				{
					PacketHolder packetHolder = null;
					synchronized (lock)
					{
						// The pass ends either when the cap is exceeded or when the queue is
						// empty; in both cases that iteration removes nothing.
						cycleCount++;
						if (cycleCount > maxCycleCount)
							exit = true;
						else if (packetQueue.size() > 0)
							packetHolder = packetQueue.remove(0);
						else
							exit = true;
					}
					
					// The same entry is offered to each transcoder in transcoderNames order before
					// the next entry is taken.
					if (packetHolder != null)
					{
						Iterator<String> itr = transcoderNames.iterator();
						while(itr.hasNext())
						{
							String transcoderName = itr.next();
							ILiveStreamTranscoder liveStreamTranscoder = stream.getLiveStreamTranscoder(transcoderName);
							if (liveStreamTranscoder == null)
								continue;
							
							TranscoderInfo transcoderInfo = transcoderInfos.get(transcoderName);
							if (transcoderInfo == null)
							{
								transcoderInfo = new TranscoderInfo();
								transcoderInfos.put(transcoderName, transcoderInfo);
							}
								
							if (packetHolder.type == COMMAND_PACKET)
							{
								boolean codecChange = false;
								int type = packetHolder.packet.getType();
								
								// FLV tag type 9 is video and 8 is audio; empty packets carry no
								// codec byte and are ignored for codec tracking.
								if (type == 9) // video
								{
									if (packetHolder.packet.getSize() > 0)
									{
										int v = FLVUtils.getVideoCodec(packetHolder.packet);
							
										// The first codec seen is recorded. A later different one,
										// say 7 then 2, triggers resetTranscoder, which restores
										// -1 and both need flags, so a following packet records
										// the new codec.
										if (transcoderInfo.videoCodecId < 0)
											transcoderInfo.videoCodecId = v;
										else if (transcoderInfo.videoCodecId != v)
											codecChange = true;
									}
								}
								else if (type == 8) // audio
								{
									if (packetHolder.packet.getSize() > 0)
									{
										int a = FLVUtils.getAudioCodec(packetHolder.packet);
		
										if (transcoderInfo.audioCodecId < 0)
											transcoderInfo.audioCodecId = a;
										else if (transcoderInfo.audioCodecId != a)
											codecChange = true;
									}
								}
								
								if (codecChange)
									resetTranscoder(liveStreamTranscoder, transcoderInfo);
				
								AMFPacket codecPacket = null;
				
								// Only the flag matching this packet's type is handled. It is
								// cleared first and set again when the packet is empty or no
								// stored config exists. A non-AAC or non-H.264 packet, or one that
								// already is a config packet, leaves it cleared with nothing
								// injected.
								if (transcoderInfo.needAudioConfig || transcoderInfo.needVideoConfig)
								{
									if (transcoderInfo.needAudioConfig && type == 8)
									{
										transcoderInfo.needAudioConfig = false;
										if (packetHolder.packet.getSize() <= 0)
											transcoderInfo.needAudioConfig = true;
										// 10: AAC
										else if (FLVUtils.getAudioCodec(packetHolder.packet) == 10 && !FLVUtils.isAudioCodecConfig(packetHolder.packet))
										{
											codecPacket = stream.getAudioCodecConfigPacket(packetHolder.packet.getAbsTimecode());
											if (codecPacket == null)
												transcoderInfo.needAudioConfig = true;
										}
									}
									else if (transcoderInfo.needVideoConfig && type == 9)
									{
										transcoderInfo.needVideoConfig = false;
										if (packetHolder.packet.getSize() <= 0)
											transcoderInfo.needVideoConfig = true;
										// 7: H.264
										else if (FLVUtils.getVideoCodec(packetHolder.packet) == 7 && !FLVUtils.isVideoCodecConfig(packetHolder.packet))
										{
											codecPacket = stream.getVideoCodecConfigPacket(packetHolder.packet.getAbsTimecode());
											if (codecPacket == null)
												transcoderInfo.needVideoConfig = true;
										}
									}
								}
				
								LicenseHolder openLicense = liveStreamTranscoder.getLicenseHolder();
								if (codecPacket != null)
								{
									// A new packet carrying the config bytes, stamped with the
									// current packet's absolute timecode, so the stored config
									// packet's own timecode is not changed.
									AMFPacket sendPacket = new AMFPacket(codecPacket.getType(), codecPacket.getSrc(), codecPacket.getSize());
									sendPacket.setAbsTimecode(packetHolder.packet.getAbsTimecode());
									sendPacket.addData(codecPacket.getData(), 0, codecPacket.getSize());
									
									if(openLicense != null && openLicense.isValid())
										liveStreamTranscoder.handlePacket(stream, sendPacket);
								}
								
								// Sent after any injected config packet, so the transcoder
								// receives the config first.
								if(openLicense != null && openLicense.isValid())
									liveStreamTranscoder.handlePacket(stream, packetHolder.packet);
							}
							else if (packetHolder.type == COMMAND_ONMETADATA)
							{
								LicenseHolder openLicense = liveStreamTranscoder.getLicenseHolder();
								if(openLicense != null && openLicense.isValid())
									liveStreamTranscoder.handleOnMetadata(stream, packetHolder.packet, packetHolder.timecode, packetHolder.flag);
							}
							else if (packetHolder.type == COMMAND_RESETSTREAM)
								resetTranscoder(liveStreamTranscoder, transcoderInfo);
							else if (packetHolder.type == COMMAND_CLOSE)
							{
								// Codec state is cleared even when the license is invalid and
								// close is skipped; failures are only logged.
								try
								{
									transcoderInfo.reset();
									LicenseHolder openLicense = liveStreamTranscoder.getLicenseHolder();
									if(openLicense != null && openLicense.isValid())
										liveStreamTranscoder.close(stream);
								}
								catch(Exception e)
								{
									WMSLoggerFactory.getLogger(LiveStreamPacketizerRunner.class).error(FileChunk.toString(819 / 241, "") + e.toString());
								}
							}
							else if (packetHolder.type == COMMAND_SHUTDOWN)
							{
								// The destroy notification is sent only if shutdown was called on
								// the transcoder.
								try
								{
									transcoderInfo.reset();
									LicenseHolder openLicense = liveStreamTranscoder.getLicenseHolder();
									if(openLicense != null && openLicense.isValid())
									{
										liveStreamTranscoder.shutdown(stream);

										IApplicationInstance appInstance2 = stream.getStreams().getAppInstance();
										appInstance2.notifyLiveStreamTranscoderDestroy(liveStreamTranscoder, stream);
									}
								}
								catch(Exception e)
								{
									WMSLoggerFactory.getLogger(LiveStreamPacketizerRunner.class).error(Base64.substring("", 47 + 105) + e.toString());
								}
								
								// release the license counter slot and verify the decoded key
								LicenseHolder openLicense = liveStreamTranscoder.getLicenseHolder();
								if (openLicense != null)
								{
									try
									{
				            			int customField = 1;
				            			IApplicationInstance appInstance2 = stream.getStreams().getAppInstance();
				            			BigInteger biA = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.toString(-50 - -57, ""));
				            			BigInteger biB = (BigInteger)MediaStreamBase.sinfo.get(Base64.substring("", 100 - 40));
				            			byte[] dataA = biA.toByteArray();
				            			byte[] dataB = biB.toByteArray();
				            			byte[] lc = new byte[ModuleConnect.lc.length];
				            			System.arraycopy(ModuleConnect.lc, 0, lc, 0, ModuleConnect.lc.length);
				            			final int minLen = lc.length;
				            			for(int i=0; i<minLen; i++)
				            				lc[i] ^= dataA[(i + 11) % dataA.length];
				            			synchronized(Server.getInstance().getLicenseCounter(customField))
				            			{
				            				((ApplicationInstance)appInstance2).getLicenseCounter(customField).disconnect(openLicense, lc);
				            			}
				            			
				            			byte[] lcc = new byte[ModuleConnect.lc.length];
				            			System.arraycopy(ModuleConnect.lc, 0, lcc, 0, ModuleConnect.lc.length);
				            			for(int i=0; i<ModuleConnect.lc.length; i++)
				            			{
				            				byte c0 = lcc[i];
				            				byte c1 = lcc[i] ^= dataA[(i + 11) % dataA.length],
					            				c2 = lcc[i] ^= dataB[(i + 8) % dataB.length];
				            				if (lc[i] != lcc[i])
				            				{
			            						String msg = FileChunk.toString(15 * 43, "")+(i)+FileChunk.toString(36 + 29, "")+lc[i]+Base64.substring("", 329 / 51)+lcc[i]+Base64.substring("", 37 * 45)+c0+""+c1+""+c2;
			            						msg += Base64.substring("", 113 - 65)+dataA.length+""+dataB.length+Base64.substring("", 668 / 136)+lc.length+""+ModuleConnect.lc.length+""+lcc.length+"";
			            						WMSLoggerFactory.getLogger(null).error(msg);
			            						System.exit(1);
				            				}
				            			}			            			
									}
									catch (Exception ex)	{	}
								}
								
								// unregister the transcoder and verify the decoded key
								try
								{
									BigInteger biA = (BigInteger)MediaStreamBase.sinfo.get(Base64.substring("", 65 - 29));
									BigInteger biB = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.toString(17 * 39, ""));
									byte[] by1 = biA.toByteArray();
									byte[] by2 = biB.toByteArray();
									byte[] lc = new byte[ModuleConnect.lc.length];
									System.arraycopy(ModuleConnect.lc, 0, lc, 0, ModuleConnect.lc.length);
									for(int i=0; i<lc.length; i++)
										lc[i] ^= by1[(i + 11) % by1.length];
									Server.getInstance().unregisterLiveStreamTranscoder(liveStreamTranscoder, lc);
									byte[] lcc = lc;
									if(lcc != null)
									{
										lcc = new byte[ModuleConnect.lc.length];
										System.arraycopy(ModuleConnect.lc, 0, lcc, 0, ModuleConnect.lc.length);
										for(int i=0; i<ModuleConnect.lc.length; i++)
										{
											lcc[i] ^= by1[(i + 11) % by1.length];
											lcc[i] ^= by2[(i + 13) % by2.length];
											if (lcc[i] != lc[i])
											{
												WMSLoggerFactory.getLogger(LiveReceiver.class).error(Base64.substring("", -51 - -35)+lc[i]+""+lcc[i]);
					            				System.exit(1);
											}
										}
									}								
								}
								catch (Exception ex)	{	}
							}
						}
					}
					
					if (exit)
						break;
				}
				
				// Clearing scheduled and rechecking under the same lock picks up entries added
				// during the pass or left by the cap, so they get a fresh pool task instead of
				// waiting for the next producer call.
				synchronized (lock)
				{
					scheduled = false;
					scheduleIfPending();
				}
				return;
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerRunner.class).error(Base64.substring("", 40 + 50) + e.toString());
			}
		}
	}

	/**
	 * Clears the codec state so the next audio and video packets re-record codec ids and get
	 * config packets again. The transcoder's resetStream is called only with a valid license.
	 */
	private final void resetTranscoder(ILiveStreamTranscoder liveStreamTranscoder, TranscoderInfo transcoderInfo)
	{
		transcoderInfo.reset();
		
		LicenseHolder openLicense = liveStreamTranscoder.getLicenseHolder();
		if(openLicense != null && openLicense.isValid())
			liveStreamTranscoder.resetStream(stream);
	}
}
