/*
 * Assembles chunked audio, video and data packets of a live published stream into AMFPackets,
 * inspects their codec headers and keeps codec config packets indexed by timecode. Each completed
 * packet is queued, handed to lazily created packetizer, transcoder and DVR runners, and then
 * checkFlush decides whether doFlush moves the queue into the published packet list, trimmed to
 * the latency window. init must run before any add call, since it sets the stream, the thread pool
 * and the options. Codec config maps are guarded by their own monitors, and flushing by flushLock.
 * The published list is swapped whole through an AtomicReference.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.LicenseCounter;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264SEIMessages;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.media.mpeg2.MPEG2CodecConfigInfo;
import com.lanteza.wms.media.mpeg2.MPEG2Utils;
import com.lanteza.wms.media.mpeg4.MPEG4CodecConfigInfo;
import com.lanteza.wms.media.mpeg4.MPEG4Utils;
import com.lanteza.wms.media.webm.WebMUtils;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamMetaDataProvider;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.livedvr.DvrRecorderList;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorder;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerList;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoder;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderFactory;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderItem;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderList;
import com.lanteza.wms.transcoder.model.LiveStreamTranscoder;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.ThreadPool;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

/**
 * One instance serves one IMediaStream. Packet assembly fields such as videoPacket, packets and
 * the received timecodes are changed without locks. The codec config maps, flushing and the
 * one-time license check use the monitors named on their fields.
 */
public class LiveReceiver implements IMediaStreamMetaDataProvider, ILiveReceiver
{
	/**
	 * Stream this receiver feeds; set by init and read by nearly every method, so init must come
	 * first.
	 */
	private IMediaStream	mediaStream					= null;
	/**
	 * Packets accepted since the last flush when sorting is off; doFlush appends them to the
	 * published list and clears this list.
	 */
	private List			packets						= new ArrayList();					// hold packets
	/**
	 * Newest key frame in packets that is not yet flushed; doFlush moves it into lastKeyFrame, so
	 * players only see key frames that are in the published list.
	 */
	private AMFPacket		pendingKeyFrame				= null;								// hold last key frame
	/**
	 * Video packet being built from chunks; kept across addVideoData calls until addData returns
	 * 0, then set back to null.
	 */
	private AMFPacket		videoPacket					= null;
	private AMFPacket		audioPacket					= null;
	private AMFPacket		dataPacket					= null;
	/**
	 * Counts accepted packets of all three kinds together. It is the sequence number when sorting
	 * is off and the reference for the maxTimecode update rule.
	 */
	private long			packetSeq					= 0;
	/**
	 * Sequence numbers given to sorted packets as doFlush takes them out of the sorter.
	 */
	private long			flushSeq					= 0;
	/**
	 * Width of the window trim keeps, measured back from the newest packet's absolute timecode.
	 */
	private int				maxLiveLatency				= 8000;								// expected to be in ms
	/**
	 * With maxLiveLatency it gives the packet cap applied by trim: 200 * 8000 / 1000 = 1600
	 * packets.
	 */
	private int				maxPacketsPerSecond			= 200;
	/**
	 * Passed as the source value to every AMFPacket the ensure methods create.
	 */
	private int				src							= 0;
	/**
	 * Added to every incoming audio timecode before it is stored or compared; videoOffset does the
	 * same for video. Data timecodes get no offset.
	 */
	private int				audioOffset					= 0;
	private int				videoOffset					= 0;
	/**
	 * Last timecode of an accepted packet per kind, or -1 before the first. It is used for
	 * per-kind deltas and copied into the flush values at each flush.
	 */
	private long			lastReceivedAudioTC			= -1;
	private long			lastReceivedVideoTC			= -1;
	private long			lastReceivedDataTC			= -1;
	/**
	 * Copies of the flush timecodes taken when getPlayPackets is called.
	 */
	private long			lastSentAudioTC				= -1;
	private long			lastSentVideoTC				= -1;
	private long			lastSentDataTC				= -1;
	/**
	 * Copies of the received timecodes taken at each flush, so they describe what the published
	 * list holds.
	 */
	private long			lastFlushAudioTC			= -1;
	private long			lastFlushVideoTC			= -1;
	private long			lastFlushDataTC				= -1;
	private ThreadPool		threadPool					= null;
	private boolean			threadedNotifyEnabled		= false;
	private boolean			packetSortingEnabled		= false;
	/**
	 * Passed to the sorter at each flush together with the current wall-clock time.
	 */
	private int				sortWindow					= 250;
	private LiveReceiverPacketSorter	packetSorter		= null;
	/**
	 * Used both as a timecode advance and as a wall-clock gap in ms; either one reaching it
	 * triggers a flush.
	 */
	private int				flushThreshold				= 50;
	/**
	 * Highest timecode passed to a non-forced checkFlush; it drives flush timing and the timecode
	 * offset.
	 */
	private long			maxTimecodeSeen				= -1;
	private long			lastFlushTimecode			= -1;
	private long			lastCheckTime				= -1;
	private long			lastFlushRealTime			= -1;
	private boolean			debugLogging				= false;
	/**
	 * Reference point from the first flush: baseFlushTimecode holds wall-clock time and
	 * baseMaxTimecode holds maxTimecodeSeen. Later flushes measure drift against them.
	 */
	private long			baseMaxTimecode				= -1;
	private long			baseFlushTimecode			= -1;
	private long			lastFlushTime				= -1;
	private long			lastNotifyTime				= -1;
	private boolean			debugPacketTimecodes		= false;
	private long			timecodeOffset				= 0;
	/**
	 * Number of trims in a row that removed nothing; the third such trim runs the deeper pass.
	 */
	private int				trimCount					= 0;
	private boolean			trimmed						= false;
	/**
	 * Highest recent timecode of audio or video. It also takes a lower timecode once more than 10
	 * packets have passed since the last update, so a backward jump is taken up after 11 packets.
	 */
	private AtomicLong		maxTimecode					= new AtomicLong(-1);
	private AtomicLong		maxTimecodeSeq				= new AtomicLong(-1);
	/**
	 * Published packets for players. Each flush builds a new list and swaps it in, and this class
	 * never changes a list after publishing it.
	 */
	private AtomicReference<List>		packetList			= new AtomicReference<List>(new ArrayList());
	private AtomicReference<List>		packetListHistory	= new AtomicReference<List>(new ArrayList());
	/**
	 * Most recent key frame that is in a published list.
	 */
	private AtomicReference<AMFPacket>	lastKeyFrame		= new AtomicReference<AMFPacket>(null); //hold last key frame
	/**
	 * Latest merged metadata packet; used to merge later metadata and given to new players by
	 * onStreamStart.
	 */
	private AtomicReference<AMFPacket>	metadataPacket		= new AtomicReference<AMFPacket>(null);
	private boolean			suppressVideo				= false;
	private boolean			resumeVideo					= false;

	/**
	 * Audio config packets keyed by timecode. A null value marks a point from which the stream has
	 * no config. The map's own monitor guards it and the codec id.
	 */
	private SortedMap<Long, AMFPacket> audioCodecConfigs		= new TreeMap<Long, AMFPacket>();
	private int				audioCodecConfigCount		= 0;
	/**
	 * Set until codec info has been sent for a codec without config packets, so that info goes out
	 * once. AAC and Opus config packets clear it too.
	 */
	private boolean			needAudioCodecInfo			= true;
	private boolean			needVideoCodecInfo			= true;
	private AtomicReference<AMFPacket>	lastAudioCodecConfig = new AtomicReference<AMFPacket>(null);

	private SortedMap<Long, AMFPacket> videoCodecConfigs		= new TreeMap<Long, AMFPacket>();
	private int				videoCodecConfigCount		= 0;
	private AtomicReference<AMFPacket>	lastVideoCodecConfig	= new AtomicReference<AMFPacket>(null);
	
	/**
	 * Runners built by the init methods; each stays null when no matching entry for the stream
	 * exists.
	 */
	private LiveStreamPacketizerRunner packetizerRunner = null;
	private LiveStreamTranscoderRunner transcoderRunner = null;
	private LiveStreamDvrRunner dvrRunner = null;
	/**
	 * Set until the matching init method has returned, so the initialisation runs lazily on the
	 * first packet or metadata.
	 */
	private boolean			packetizersPending = true;
	private boolean			dvrPending = true;
	private boolean			transcodersPending = true;

	/**
	 * Codec ids from the first byte of the last complete packet, or -1 when none has arrived.
	 */
	private int videoCodecId = -1;
	private int audioCodecId = -1;
	private boolean logKeyFrameTimecodes = false;
	/**
	 * Worker that wakes players after a flush; used only when threadedNotifyEnabled is set.
	 */
	private ThreadedNotify threadedNotifier = null;
	/**
	 * Options read in init that control the in-place H.264 rewrites in addVideoData.
	 */
	private boolean fixFrameType = false;
	private boolean fixStartcodeMix = false;
	private int startcodeMixMode = 3;
	private boolean injectCodecConfig = false;
	/**
	 * License result of the first add call. While it is present and not valid, every add method
	 * drops its input.
	 */
	private LicenseHolder	licenseHolder			= null;
	/**
	 * Claimed under licenseLock by whichever add method runs first, so the license lookup happens
	 * once per receiver; nothing here sets it back.
	 */
	private boolean			licenseCheckPending			= true;
	private Object			licenseLock				= new Object();
	/**
	 * Serialises checkFlush and doFlush, so no two threads publish a list at the same time.
	 */
	private Object			flushLock				= new Object();
	private PacketTimecodeDebug timecodeDebug = null;
	/**
	 * When set, onMetaData packets stay in the packet stream as well as being merged into
	 * metadataPacket.
	 */
	private boolean 		metadataPassThrough = false;
	/**
	 * When set, the merged metadata bytes replace the incoming data packet's body, and that packet
	 * is queued.
	 */
	private boolean 		rewriteMetadataBuffer = false;
	
	// debugging timestamp generation
	private class PacketTimecodeDebug 
	{
		/**
		 * For each kind, the first 30 packets update the reference wall time and timecode. Later
		 * packets log how far the expected arrival time is from the actual one.
		 */
		long videoTimeMs = -1;
		long videoTimecode = -1;
		int videoCount = 0;
		long audioTimeMs = -1;
		long audioTimecode = -1;
		int audioCount = 0;
		long lastFlushTc = -1;
	}	

	/**
	 * Builds transcoders for the names in the stream's transcoder list and runs license accounting
	 * for each one. They are stored in the stream and in a runner on the vhost handler thread
	 * pool.
	 */
	private final void initLiveStreamTranscoders()
	{
		int count = 0;
		IVHost vhost = null;
		Map transcoders = new HashMap();
		
		// find list of transcoders
		String transcoderList = mediaStream.getLiveStreamTranscoderList();
		if (transcoderList != null && transcoderList.length()>0)
		{
			IApplicationInstance appInstance = mediaStream.getStreams().getAppInstance();
			if (appInstance != null)
			{
				// get the list of available transcoders
				appInstance.getStreams();
				mediaStream.getName();
				vhost = appInstance.getVHost();
				LiveStreamTranscoderList availTranscoders = vhost.getLiveStreamTranscoderList();
				
				// break apart the list of transcoders

				transcoderList = transcoderList.replace("","").replace("","");
				// The list is split on a separator from FileChunk.toString, and each piece is
				// trimmed, so empty pieces from doubled or trailing separators are skipped.
				String [] transcoderNames = transcoderList.split(FileChunk.toString(58 + 64, ""));
				
				// load each transcoder
				for(int i=0;i<transcoderNames.length;i++)
				{
					String transcoderName = transcoderNames[i].trim();
					if (transcoderName.length()==0)
						continue;
					
					// check if we're able to use the transcoder on this stream based on application configuration
					if (!appInstance.getLiveStreamTranscoderControl().isLiveStreamTranscode(transcoderName, mediaStream))
						continue;
					
					// find each transcoder
					LiveStreamTranscoderItem transcoderDefinition = availTranscoders.getLiveStreamTranscoderDef(transcoderName);
					if (transcoderDefinition == null)
						continue;
					
					if (!LiveStreamTranscoder.isTranscoderAvailable())
						continue;

					// create the transcoder 
					ILiveStreamTranscoder transcoder = LiveStreamTranscoderFactory.createInstance(mediaStream, transcoderDefinition);
					if (transcoder == null)
						continue;

					// license the transcoder
					
					LicenseHolder lholder = transcoder.getLicenseHolder();
					
					if (lholder == null)
						continue;
					
					transcoder.isTemplateLoaded();
					// License accounting below runs only for transcoders whose template loaded;
					// the others are still registered and added.
					if (transcoder.isTemplateLoaded())
					{
						try
						{
							// Counter id 1 is used here and id 3 for DVR recorders. Two byte
							// arrays are copied from ModuleConnect.lc, and one of them is XORed
							// with bytes of the first sinfo value.
							int id = 1;	
							BigInteger i1 = (BigInteger)MediaStreamBase.sinfo.get(Base64.substring("",33+19));
							BigInteger i2 = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.toString(659/164, ""));
							byte [] key1 = i1.toByteArray();
							byte [] key2 = i2.toByteArray();
							byte [] lckey = new byte[ModuleConnect.lc.length];
							byte [] lcbytes = new byte[ModuleConnect.lc.length];
							System.arraycopy(ModuleConnect.lc, 0, lckey, 0, ModuleConnect.lc.length);
							System.arraycopy(ModuleConnect.lc, 0, lcbytes, 0, ModuleConnect.lc.length);
							
							for(int j=0;j<lcbytes.length;j++)
								lcbytes[j] ^= key1[(j+11) % key1.length];

							// check licensing
							boolean accepted = false;

							LicenseCounter connc = Server.getInstance().getLicenseCounter(id);
							LicenseCounter appconnc = ((ApplicationInstance)appInstance).getLicenseCounter(id);
							
							// The validate-then-accept-or-reject pair runs under the server-wide
							// counter's monitor, so two streams cannot both pass validation before
							// either is counted.
							synchronized(connc)
							{
								accepted = appconnc.validateNewConnection(lholder, lckey);
								if (accepted)
									appconnc.acceptConnection(lholder,lcbytes);
								else
									appconnc.rejectConnection(lholder, 0, lcbytes);
							}

							// The bytes are recomputed from ModuleConnect.lc and compared byte by
							// byte with lckey. The first difference logs an error and ends the JVM
							// through System.exit(1).
							if (lckey!=null)
							{
								byte [] lcbytes2 = new byte[ModuleConnect.lc.length];
								System.arraycopy(ModuleConnect.lc, 0, lcbytes2, 0, ModuleConnect.lc.length);

								for(int j=0;j<ModuleConnect.lc.length;j++)
								{
									lcbytes2[j] ^= key2[(j+3) % key2.length];
									lcbytes2[j] ^= key1[(j+8) % key1.length];
									lcbytes2[j] ^= key2[(j+2) % key2.length];
									lcbytes2[j] ^= key1[(j+1) % key1.length];
									if (lcbytes2[j] != lckey[j])
									{
										WMSLogger ml = WMSLoggerFactory.getLogger(LiveReceiver.class);
										ml.error(FileChunk.toString(315 / 93, "") + lckey[j] + "" + lcbytes2[j]);
										System.exit(1);								
									}
								}
							}

							// Recomputes the XORed copy and compares it with lcbytes; a difference
							// logs the intermediate bytes and array lengths, then calls
							// System.exit(1).
							if (lcbytes!=null)
							{
								byte [] lcbytes2 = new byte[ModuleConnect.lc.length];
								System.arraycopy(ModuleConnect.lc, 0, lcbytes2, 0, ModuleConnect.lc.length);

								for(int j=0;j<ModuleConnect.lc.length;j++)
								{
									byte origByte = lcbytes2[j];
									byte step1Byte = lcbytes2[j] ^= key1[(j+11) % key1.length];
									byte step2Byte = lcbytes2[j] ^= key2[(j+8) % key2.length];

									 if (lcbytes[j] != lcbytes2[j])
									 {
										 WMSLogger ml = WMSLoggerFactory.getLogger(null);
										 ml.error(FileChunk.toString(-65 - -60, "")+
												 j+
												 Base64.substring("",990/244)+
												 lcbytes[j]+
												 FileChunk.toString(45*21, "")+
												 lcbytes2[j]+
												 FileChunk.toString(-5 - -27, "")+
												 origByte+
												 ""+
												 step1Byte+
												 ""+
												 step2Byte+
												 ""+
												 Base64.substring("",729/161)+
												 key1.length+
												 ""+
												 key2.length+
												 Base64.substring("",944/141)+
												 lcbytes.length+
												 ""+
												 ModuleConnect.lc.length+
												 ""+
												 lcbytes2.length+
												 "");
										System.exit(1);										 
									 }
								}
							}
							
							// A rejected license only logs a warning; the transcoder is still
							// registered and added below.
							if (!accepted)
							{
								WMSLogger ml = WMSLoggerFactory.getLogger(LiveReceiver.class);
								ml.warn(RTMPRequestAdapter.fN(ModuleConnect.getN(146)).replace(FileChunk.toString(45*11, ""), appInstance.getContextStr()+""+mediaStream.getName()));
							}

						}
						catch(Exception e)
						{
						
						}
					}

					// Builds another XORed copy of ModuleConnect.lc, registers the transcoder with
					// the server using it, then runs the same compare-or-exit check. Exceptions
					// from this block and the one above are discarded.
					try
					{
						BigInteger i1 = (BigInteger)MediaStreamBase.sinfo.get(Base64.substring("",95-22));
						BigInteger i2 = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.toString(971/223, ""));
						byte [] key1 = i1.toByteArray();
						byte [] key2 = i2.toByteArray();
						byte [] lckey = new byte[ModuleConnect.lc.length];
						System.arraycopy(ModuleConnect.lc, 0, lckey, 0, ModuleConnect.lc.length);
						
						for(int j=0;j<lckey.length;j++)
							lckey[j] ^= key1[(j+11) % key1.length];
						
						Server.getInstance().registerLiveStreamTranscoder(transcoder, lckey);
						
						if (lckey!=null)
						{
							byte [] lcbytes2 = new byte[ModuleConnect.lc.length];
							System.arraycopy(ModuleConnect.lc, 0, lcbytes2, 0, ModuleConnect.lc.length);

							for(int j=0;j<ModuleConnect.lc.length;j++)
							{
								lcbytes2[j] ^= key1[(j+11) % key1.length];
								lcbytes2[j] ^= key2[(j+13) % key2.length];
								
								if (lcbytes2[j] != lckey[j])
								{
									WMSLogger ml = WMSLoggerFactory.getLogger(LiveReceiver.class);
									ml.error(FileChunk.toString(804/158, "") + lckey[j] + ""+lcbytes2[j]);
									System.exit(1);
								}
							}
						}

					}
					catch(Exception e)
					{
						
					}
					
					// Stored both on the stream and in the local map that the runner receives.
					mediaStream.putLiveStreamTranscoder(transcoderName, transcoder);
					transcoders.put(transcoderName, transcoder);
					count++;
				}
			}			
		}
		
		// count is above zero only when appInstance was found, and that is also when vhost was
		// set, so it is not null here.
		if (count>0)
		{
			transcoderRunner = new LiveStreamTranscoderRunner(mediaStream, vhost.getHandlerThreadPool());
			transcoderRunner.setLiveStreamTranscoders(transcoders);
		}
	}
	
	/**
	 * Gathers the packetizer names allowed for this stream and gives them to a runner on the vhost
	 * handler thread pool.
	 */
	private final void initLiveStreamPacketizers()
	{
		int count = 0;
		IVHost vhost = null;
		Map packetizers = new HashMap();
		
		String packetizerList = mediaStream.getLiveStreamPacketizerList();
		if (packetizerList != null && packetizerList.length()>0)
		{
			IApplicationInstance appInstance = mediaStream.getStreams().getAppInstance();
			if (appInstance != null)
			{
				appInstance.getStreams();
				mediaStream.getName();
				vhost = appInstance.getVHost();
				LiveStreamPacketizerList availPacketizers = vhost.getLiveStreamPacketizerList();
				
				packetizerList = packetizerList.replace("","").replace("","");	
				String [] packetizerNames = packetizerList.split(FileChunk.toString(173/32, ""));
				
				for(int i=0;i<packetizerNames.length;i++)
				{
					String packetizerName = packetizerNames[i].trim();
					if (packetizerName.length()==0)
						continue;
					
					if (!appInstance.getLiveStreamPacketizerControl().isLiveStreamPacketize(packetizerName, mediaStream))
						continue;
					
					LiveStreamPacketizerItem packetizerDefinition = availPacketizers.getLiveStreamPacketizerDef(packetizerName);
					if (packetizerDefinition == null)
						continue;
					
					// Repeater definitions are skipped, as are definitions whose properties set a
					// boolean flag named by Base64.substring.
					if (packetizerDefinition.isRepeater() || packetizerDefinition.getProperties().getPropertyBoolean(Base64.substring("",51 - -3),false))
						continue;
					
					// Only the name matters here; the map values are null.
					packetizers.put(packetizerName, null);
					count++;
				}
			}
			
		}
		
		if (count>0)
		{
			packetizerRunner = new LiveStreamPacketizerRunner(mediaStream, vhost.getHandlerThreadPool());
			packetizerRunner.setLiveStreamPacketizers(packetizers);
		}		
	}
	
	/**
	 * Sets up DVR recorders for the stream's DVR list, with the same license accounting as
	 * transcoders, and puts them in a runner.
	 */
	private final void initDvrRecorders()
	{
		int count = 0;
		IVHost vhost = null;
		
		try
		{
			// If the class named by FileChunk.toString cannot be loaded, no recorder is set up and
			// the method returns.
			Class.forName(FileChunk.toString(47 - 40, ""));
		}
		catch(ClassNotFoundException e)
		{
			return;
		}

		Map dvrs = new HashMap();
		
		String dvrList = mediaStream.getDvrRecorderList();
		if (dvrList != null && dvrList.length()>0)
		{
			IApplicationInstance appInstance = mediaStream.getStreams().getAppInstance();
			if (appInstance != null)
			{
				vhost = appInstance.getVHost();
				DvrRecorderList availRecorders = vhost.getDvrRecorderList();
				
				dvrList = dvrList.replace("","").replace("","");	
				String [] dvrNames = dvrList.split(FileChunk.toString(78-17, ""));
				
				for(int i=0;i<dvrNames.length;i++)
				{
					String dvrName = dvrNames[i].trim();
					if (dvrName.length()==0)
						continue;
					
					if (!appInstance.getLiveStreamDvrRecorderControl().shouldDvrRecord(dvrName, mediaStream))
						continue;
					
					if (availRecorders.getDvrRecorderDef(dvrName) == null)
						continue;

					// The recorder comes from the stream set with its last argument true, and it
					// is skipped if the call returns null or the recorder has no license holder.
					ILiveStreamDvrRecorder dvr = mediaStream.getStreams().getDvrRecorder(mediaStream.getName(), dvrName, true);
					if (dvr == null)
						continue;

					LicenseHolder lholder = dvr.getLicenseHolder();

					if (lholder == null)
						continue;

					// Unlike the transcoder path, this block has no try/catch. An exception leaves
					// dvrPending set, so initPacketizers calls this method again on the next
					// packet.
					int id = 3;	
					BigInteger i1 = (BigInteger)MediaStreamBase.sinfo.get(Base64.substring("",732/231));
					BigInteger i2 = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.toString(574/85, ""));
					byte [] key1 = i1.toByteArray();
					byte [] key2 = i2.toByteArray();
					byte [] lckey = new byte[ModuleConnect.lc.length];
					byte [] lcbytes = new byte[ModuleConnect.lc.length];
					System.arraycopy(ModuleConnect.lc, 0, lckey, 0, ModuleConnect.lc.length);
					System.arraycopy(ModuleConnect.lc, 0, lcbytes, 0, ModuleConnect.lc.length);
							
					for(int j=0;j<lcbytes.length;j++)
						lcbytes[j] ^= key1[(j+11) % key1.length];						
					
					// check licensing
					boolean accepted = false;

					LicenseCounter connc = Server.getInstance().getLicenseCounter(id);
					LicenseCounter appconnc = ((ApplicationInstance)appInstance).getLicenseCounter(id);
					// Validation and accept-or-reject run under the server counter's monitor, as
					// for transcoders.
					synchronized(connc)
					{
						accepted = appconnc.validateNewConnection(lholder, lckey);
						if (accepted)
							appconnc.acceptConnection(lholder,lcbytes);
						else
							appconnc.rejectConnection(lholder, 0, lcbytes);
					}

					// Same byte-by-byte recompute-and-compare as for transcoders; a mismatch ends
					// the JVM.
					if (lckey!=null)
					{
						byte [] lcbytes2 = new byte[ModuleConnect.lc.length];
						System.arraycopy(ModuleConnect.lc, 0, lcbytes2, 0, ModuleConnect.lc.length);

						for(int j=0;j<ModuleConnect.lc.length;j++)
						{
							lcbytes2[j] ^= key2[(j+3) % key2.length];
							lcbytes2[j] ^= key1[(j+8) % key1.length];
							lcbytes2[j] ^= key2[(j+2) % key2.length];
							lcbytes2[j] ^= key1[(j+1) % key1.length];
							if (lcbytes2[j] != lckey[j])
							{
								WMSLogger ml = WMSLoggerFactory.getLogger(LiveReceiver.class);
								ml.error(Base64.substring("",352/61) + lckey[j] + ""+lcbytes2[j]);
								System.exit(1);								
							}
						}
					}

					if (lcbytes!=null)
					{
						byte [] lcbytes2 = new byte[ModuleConnect.lc.length];
						System.arraycopy(ModuleConnect.lc, 0, lcbytes2, 0, ModuleConnect.lc.length);

						for(int j=0;j<ModuleConnect.lc.length;j++)
						{
							byte origByte = lcbytes2[j];
							byte step1Byte = lcbytes2[j] ^= key1[(j+11) % key1.length];
							byte step2Byte = lcbytes2[j] ^= key2[(j+8) % key2.length];
							
							 if (lcbytes[j] != lcbytes2[j])
							 {
								 WMSLogger ml = WMSLoggerFactory.getLogger(null);
								 ml.error(Base64.substring("",71+14)+
										 j+Base64.substring("",646/183)+
										 lcbytes[j]+
										 FileChunk.toString(822 / 189, "")+
										 lcbytes2[j]+
										 Base64.substring("",39+72)+
										 origByte+
										 ""+
										 step1Byte+
										 ""+
										 step2Byte+
										 ""+
										 FileChunk.toString(118+70, "")+
										 key1.length+
										 ""+
										 key2.length+
										 Base64.substring("",-8-23)+
										 lcbytes.length+
										 ""+
										 ModuleConnect.lc.length+
										 ""+
										 lcbytes2.length+
										 "");
								System.exit(1);										 
							 }

						}
					}

					// A rejected license logs a warning, but the recorder is still stored and
					// counted.
					if (!accepted)
					{
						WMSLogger ml = WMSLoggerFactory.getLogger(LiveReceiver.class);
						ml.warn(RTMPRequestAdapter.fN(ModuleConnect.getN(146)).replace(Base64.substring("",1223/175), appInstance.getContextStr()+""+mediaStream.getName()));
					}

					mediaStream.putDvrRecorder(dvrName, dvr);
					dvrs.put(dvrName, dvr);
					count++;
				}
			}
		}
		
		if (count>0)
		{
			dvrRunner = new LiveStreamDvrRunner(mediaStream, vhost.getHandlerThreadPool());
			dvrRunner.setLiveStreamDvrs(dvrs);
		}
	}

	/**
	 * Queues one wake-up token and starts the notifier only when it is idle. processingCompleted
	 * is read and changed under notifyQueue's lock, so at most one notifier run is active.
	 */
	private final void queueNotify()
	{
		boolean notifyQueued = false;
		synchronized(threadedNotifier.notifyQueue)
		{
			// The token is null; only the number of queued tokens matters, since each one causes
			// one pass over players and RTP sessions.
			threadedNotifier.notifyQueue.add(null);			
			if (threadedNotifier.processingCompleted)
			{
				threadedNotifier.processingCompleted = false;
				notifyQueued = true;
			}
		}
		
		if (notifyQueued)
		{
			// Submitted outside the lock, so the worker can take the lock at once. If a run is
			// already active, it will drain the new token before it stops.
			threadPool.execute(threadedNotifier);
		}
		
		if (debugLogging)
		{
			long curTime = System.currentTimeMillis();
			// Gap since the previous notify in ms, or 0 on the first notify.
			long ck = lastNotifyTime==-1?0:curTime-lastNotifyTime;
			lastNotifyTime = curTime;
			WMSLogger ml = WMSLoggerFactory.getLogger(null);
			ml.debug(FileChunk.toString(395 / 119, "")+mediaStream.getContextStr()+FileChunk.toString(-37 - 17, "")+packetList.get().size()+Base64.substring("",1037/200)+ck);
		}
	}
	
	/**
	 * Binds the receiver to its stream, takes the vhost thread pool, creates the notifier and
	 * reads the options. It must run before any add or flush call.
	 */
	public void init(IMediaStream mediaStream)
	{
		this.mediaStream = mediaStream;
		this.threadedNotifier = new ThreadedNotify(this.mediaStream);
		IVHost vhost = this.mediaStream.getStreams().getVHost();
		this.threadPool = vhost.getThreadPool();
		this.debugLogging = WMSLoggerFactory.getLogger(LiveReceiver.class).isDebugEnabled();
		WMSProperties props = this.mediaStream.getProperties();
		if (props!=null)
		{
			// Each property read falls back to the field's current value, so absent properties
			// keep the defaults set at declaration.
			threadedNotifyEnabled = props.getPropertyBoolean(Base64.substring("",54-29), threadedNotifyEnabled);
			flushThreshold = props.getPropertyInt(FileChunk.toString(126+49, ""), flushThreshold);
			debugPacketTimecodes = props.getPropertyBoolean(FileChunk.toString(91+42, ""), debugPacketTimecodes);
			packetSortingEnabled = props.getPropertyBoolean(Base64.substring("",1000/211), packetSortingEnabled);
			sortWindow = props.getPropertyInt(Base64.substring("",20-43), sortWindow);
			audioOffset = props.getPropertyInt(FileChunk.toString(37*9, ""), audioOffset);
			videoOffset = props.getPropertyInt(FileChunk.toString(-24 - -62, ""), videoOffset);
			logKeyFrameTimecodes = props.getPropertyBoolean(Base64.substring("",-46 - -57),logKeyFrameTimecodes);
			fixFrameType = props.getPropertyBoolean(FileChunk.toString(20 - 11, ""),fixFrameType);
			fixStartcodeMix = props.getPropertyBoolean(FileChunk.toString(1349/227, ""),fixStartcodeMix);
			startcodeMixMode = props.getPropertyInt(Base64.substring("",-36-19),startcodeMixMode);
			injectCodecConfig = props.getPropertyBoolean(Base64.substring("",1019/188),injectCodecConfig);
			metadataPassThrough = props.getPropertyBoolean(FileChunk.toString(29 - -45, ""), metadataPassThrough);
			rewriteMetadataBuffer = props.getPropertyBoolean(Base64.substring("",17*15),rewriteMetadataBuffer);
			boolean tmpDebugTimecodes =  props.getPropertyBoolean(FileChunk.toString(19*5, ""), false);
			
			// Timing debug is turned on by its own property, or by debug logging together with
			// debugPacketTimecodes.
			if (tmpDebugTimecodes || (debugLogging && debugPacketTimecodes))
				this.timecodeDebug = new PacketTimecodeDebug();

			if (audioOffset!=0)
			{
				WMSLogger ml = WMSLoggerFactory.getLogger(LiveReceiver.class);
				ml.info(FileChunk.toString(34-19, "")+this.mediaStream.getSrc()+FileChunk.toString(7*15, "")+audioOffset);
			}
			if (videoOffset!=0)
			{
				WMSLogger ml = WMSLoggerFactory.getLogger(LiveReceiver.class);
				ml.info(FileChunk.toString(-5-49, "")+this.mediaStream.getSrc()+FileChunk.toString(24 - -36, "")+videoOffset);
			}
			
			// The sorter exists only when sorting is enabled here; resetTimecodes creates one in
			// every case.
			if (packetSortingEnabled)
			{
				this.packetSorter = new LiveReceiverPacketSorter();
				WMSLogger ml = WMSLoggerFactory.getLogger(LiveReceiver.class);
				ml.info(FileChunk.toString(6+104, "")+this.mediaStream.getSrc()+FileChunk.toString(31-25, "")+sortWindow);
			}			
		}
		if (debugLogging)
		{
			WMSLogger ml = WMSLoggerFactory.getLogger(LiveReceiver.class);
			ml.debug(FileChunk.toString(31*61, "")+mediaStream.getContextStr()+Base64.substring("",35*59)+threadedNotifyEnabled);
			 ml = WMSLoggerFactory.getLogger(LiveReceiver.class);
			ml.debug(FileChunk.toString(10-57, "")+mediaStream.getContextStr()+Base64.substring("",39*31)+flushThreshold);
			ml = WMSLoggerFactory.getLogger(LiveReceiver.class);
			ml.debug(Base64.substring("",33*41)+mediaStream.getContextStr()+FileChunk.toString(97-6, "")+debugPacketTimecodes);
		}
	}

	/**
	 * Runs each pending initialisation once. A pending flag is cleared only after its method
	 * returns, so one that throws is tried again on the next call.
	 */
	protected void initPacketizers()
	{
		if (packetizersPending)
		{
			initLiveStreamPacketizers();
			packetizersPending = false;
		}

		if (dvrPending)
		{
			initDvrRecorders();
			dvrPending = false;
		}

		if (transcodersPending)
		{
			initLiveStreamTranscoders();
			transcodersPending = false;
		}
	}

	protected void newOnMetadata(AMFPacket onMetadataPacket, long timecode, boolean isOnMetaData)
	{				
		// Initialisation can also start here, so metadata that comes before the first packet
		// already reaches transcoders; only the transcoder runner receives metadata.
		if (packetizersPending |dvrPending |transcodersPending)
			initPacketizers();
		
		if (transcoderRunner!=null)
			transcoderRunner.handleOnMetadata(onMetadataPacket, timecode, isOnMetaData);		
	}
		
	// hand the packet to the packetizers, transcoders and DVR recorders
	protected void newPacket(AMFPacket livePacket)
	{		
		// Runners get the packet after it has been queued locally and before checkFlush runs, in
		// the order packetizer, transcoder, DVR.
		if (packetizersPending |dvrPending |transcodersPending)
			initPacketizers();

		if (packetizerRunner!=null)
			packetizerRunner.handlePacket(livePacket);		

		if (transcoderRunner!=null)
			transcoderRunner.handlePacket(livePacket);		
	
		if (dvrRunner!=null)
			dvrRunner.handlePacket(livePacket);		
	}
		
	/**
	 * Passes the timecode reset to each runner that exists, creating them first if they are still
	 * pending.
	 */
	protected void resetTimecodePacketizer()
	{	
		if (packetizersPending |dvrPending |transcodersPending)
			initPacketizers();

		if (packetizerRunner!=null)
			packetizerRunner.resetTimecodes();		

		if (transcoderRunner!=null)
			transcoderRunner.resetTimecodes();				
		
		if (dvrRunner!=null)
			dvrRunner.resetTimecodes();	
	}
	
	/**
	 * Clears all timecode, queue, key frame, metadata and codec config state so a new timeline can
	 * start. Unlike close, it keeps packetSeq and flushSeq and resets codec ids and need-info
	 * flags.
	 */
	public void resetTimecodes()
	{
		// reset all timecode state so we can do brand new stream splicing
		
		WMSLogger ml = WMSLoggerFactory.getLogger(null);
		ml.debug(FileChunk.toString(53 * 51, "")+mediaStream.getContextStr()+Base64.substring("",51*47));
		
		// A forced flush first moves queued packets into a published list and notifies players, if
		// threaded notify is on, before the lists are replaced below.
		checkFlush(0, true);
		
		packets.clear();
		
		// A new empty sorter replaces the old one even when sorting is off, so no packets from the
		// old timeline remain in it.
		this.packetSorter = new LiveReceiverPacketSorter();
		
		this.pendingKeyFrame = null;
		
		this.maxTimecodeSeen = -1;
		this.lastFlushTimecode = -1;
		this.lastCheckTime = -1;
		this.lastFlushRealTime = -1;
		
		this.lastFlushTime = -1;
		this.lastNotifyTime = -1;
		this.lastReceivedAudioTC = -1;			
		this.lastReceivedVideoTC = -1;			
		this.lastReceivedDataTC = -1;			
		this.lastSentAudioTC = -1;			
		this.lastSentVideoTC = -1;			
		this.lastSentDataTC = -1;			
		this.lastFlushAudioTC = -1;			
		this.lastFlushVideoTC = -1;			
		this.lastFlushDataTC = -1;
		this.timecodeOffset = 0;
		
		this.maxTimecode.set(-1);
		this.maxTimecodeSeq.set(-1);
		
		this.trimCount = 0;
		this.trimmed = false;
		
		this.suppressVideo = false;
		this.resumeVideo = false;
		
		this.videoCodecId = -1;
    	this.audioCodecId = -1;
		
    	this.baseMaxTimecode = -1;
		this.baseFlushTimecode = -1;
		
		// Players that hold the old list keep it; new calls to getPlayPackets see this empty list
		// until the next flush.
		this.packetList.set(new ArrayList());
				
		this.lastKeyFrame.set(null);
		this.metadataPacket.set(null);
		
		this.videoCodecConfigs.clear();
		this.videoCodecConfigCount = 0;
		this.lastVideoCodecConfig.set(null);
		
		this.audioCodecConfigs.clear();
		this.audioCodecConfigCount = 0;
		this.lastAudioCodecConfig.set(null);
		
		this.needAudioCodecInfo = true;
		this.needVideoCodecInfo = true;
		
		if (this.timecodeDebug!=null)
			this.timecodeDebug = new PacketTimecodeDebug();
		
		// The runners reset last, after this receiver's own state is clear.
		resetTimecodePacketizer();
	}

	/**
	 * Missing byte count of the video packet still being built, or the caller's default when no
	 * packet is in progress. The audio and data versions below work the same way.
	 */
	public int getVideoMissing(int defaultMissingCount)
	{
		if (videoPacket != null)
			return videoPacket.getMissing();
		return defaultMissingCount;
	}
	
	public int getDataMissing(int defaultMissingCount)
	{
		if (dataPacket != null)
			return dataPacket.getMissing();
		return defaultMissingCount;		
	}
	
	public int getAudioMissing(int defaultMissingCount)
	{
		if (audioPacket != null)
			return this.audioPacket.getMissing();
		return defaultMissingCount;		
	}
	
	/**
	 * Creates a packet only when none is in progress, so later chunks append to the same packet
	 * until it completes. Type 8 is audio, 9 is video, and data packets take the stream's data
	 * type.
	 */
	private final void ensureAudioPacket(int packetSize)
	{
		if (audioPacket==null)
		{
			audioPacket = new AMFPacket(8, src, packetSize);
		}			
	}
	
	private final void ensureVideoPacket(int packetSize)
	{
		if (videoPacket==null)
		{
			videoPacket = new AMFPacket(9, src, packetSize);
		}			
	}

	private final void ensureDataPacket(int packetSize)
	{
		if (dataPacket==null)
		{
			dataPacket = new AMFPacket(mediaStream.getDataType(), src, packetSize);
		}			
	}
	
	/**
	 * Discards a partly built video packet with a warning, so the next chunk starts a new packet.
	 */
	public void startVideoPacket()
	{
		if (videoPacket!=null)
		{
			WMSLogger ml = WMSLoggerFactory.getLogger(null);
			ml.warn(FileChunk.toString(123+116, "")+mediaStream.getContextStr()+Base64.substring("",466/104));
			videoPacket = null;
		}
	}
	
	/**
	 * Appends a video chunk. When addData returns 0 it parses the FLV video header, applies the
	 * optional H.264 rewrites, records config packets, and then queues, distributes and maybe
	 * flushes the packet.
	 */
	public void addVideoData(byte data[], int offset, int len, int packetSize, long timecode)
	{	
		boolean licenseCheck = false;
		// Only the first add call of any kind claims the license check; the other calls and
		// threads skip it.
		synchronized(licenseLock)
		{
			if (licenseCheckPending) {
				licenseCheck = true;
				licenseCheckPending = false;
			}
		}
		
		if (licenseCheck)
		{
			IApplicationInstance appInstance = mediaStream.getStreams().getAppInstance();
			int mode = 0;
			
			// For transcode result streams, an int hash starting at Integer.MAX_VALUE is folded
			// over the bytes of a key string. If its low 31 bits equal the stream's tss value, bit
			// 8 is set in mode.
			if (mediaStream.isTranscodeResult())
			{
				BigInteger i1 = (BigInteger)MediaStreamBase.sinfo.get("");
				byte [] kb = i1.toByteArray();
				String key = mediaStream.getExt()+""+mediaStream.getName()+""+BufferUtils.encodeHexString(kb)+Base64.substring("",61*5);
				byte [] kbytes = key.getBytes();
				int tss = Integer.MAX_VALUE;
				for(int i=0;i<kbytes.length;i++)
				{
					tss = (tss + ((tss << 1)+(tss << 4)+(tss << 7)+(tss <<8)+(tss<<24))) ^ kbytes[i];
				}
				if ((tss & Integer.MAX_VALUE) == ((MediaStream)mediaStream).getTss())
					mode |= 8;
			}
			
			// addLicense gets the mode; an invalid holder is logged here and then blocks all input
			// below.
			licenseHolder = mediaStream.getStreams().addLicense(mediaStream, mode);
			if (licenseHolder!=null)
			{
				if (!licenseHolder.isValid())
				{
					WMSLogger ml = WMSLoggerFactory.getLogger(LiveReceiver.class);					
					ml.warn(RTMPRequestAdapter.fN(ModuleConnect.getN(145)).replace(FileChunk.toString(17*5, ""), appInstance.getContextStr()+""+mediaStream.getName()));					
				}				
			}
		}

		// A null holder lets data through; only a holder that is present and invalid stops it.
		if (licenseHolder!=null)
			if (!licenseHolder.isValid())
				return;				
		
		ensureVideoPacket(packetSize);

		// addData returning 0 starts processing. Any other value keeps the partial packet for the
		// next chunk.
		int error = this.videoPacket.addData(data, offset, len);			
		if (error==0)
		{
			try
			{
				// The configured offset is applied once here, and every later timecode use in this
				// method reads tc.
				long tc = timecode + videoOffset;
							
				int codecId = -1;
				int b1 = 0;
				int b2 = 0;
				int b3 = 0;
				boolean addPacket = true;
				boolean isCommandFrame = false;
				
				// In the FLV video header, the low nibble of byte one is the codec id and its high
				// nibble the frame type. For AVC, byte two is the packet type: 0 for a config
				// packet, 1 for NAL units.
				if (packetSize >= 1)
				{
					b1 = videoPacket.getFirstByte();
					codecId = b1 & 0x0F;
				}
				
				if (packetSize >= 2)
				{
					b2 = videoPacket.getSecondByte();
				}

				// two-byte command packets switch video off (0) or back on (1)
				if (packetSize==2 && (b1 & 0x50)==0x50 && (b2==0 || b2==1))
				{
					// The mask 0x50 matches any first byte that has bits 0x40 and 0x10 set, so the
					// check does not depend on the low nibble.
					isCommandFrame = true;
					boolean b2zero = b2==0;
					boolean b2one = b2==1;
					
					if (b2zero)
					{
						suppressVideo = true;
						resumeVideo = false;
					}
					else if (b2one)
						resumeVideo = true;
				}
				
				// A resume command leaves suppressVideo set at this point, so the command frame
				// itself is dropped and suppression ends from the next packet. Config packets are
				// still recorded while video is suppressed.
				if (suppressVideo)
					addPacket = false;
				
				if (resumeVideo)
					suppressVideo = false;
				
				// Set on every complete packet, including command frames and packets dropped by
				// suppression.
				if (codecId != -1)
				{
					synchronized(videoCodecConfigs) 
					{
						videoCodecId = codecId;
					}
				}

				if (packetSize >= 2 && codecId != -1)
				{
					if (codecId == 7)
					{
						boolean isBreakApart = false;
						
						// Length-field size from the config packet in force at tc, or 4 when there
						// is none.
						int nalUnitLen = this.getNALUnitSizeLength(tc);

						// The rewrites need a NAL-unit packet longer than 13 bytes: the 5-byte
						// header plus room for a length field and a start code.
						if (!isCommandFrame && b2==1 && packetSize > 13)
						{	
							byte [] bodyBuf = this.videoPacket.getData();

							// a single NAL unit that wraps start code delimited NAL units is rewritten with 4 byte NAL unit sizes
							int tmpNalUnitLen = BufferUtils.byteArrayToInt(bodyBuf, 5, nalUnitLen);
							
							// Case handled: one length field covering the whole body, with the NAL
							// data starting with a 00 00 00 01 start code.
							if (tmpNalUnitLen == (packetSize-(5+nalUnitLen)))
							{
								if (bodyBuf[5+nalUnitLen+0]==0 &&
									bodyBuf[5+nalUnitLen+1]==0 && 
									bodyBuf[5+nalUnitLen+2]==0 && 
									bodyBuf[5+nalUnitLen+3]==1)
								{
									// The outer length field is dropped and each start code
									// becomes a 4-byte length. Example: a 30-byte packet with
									// nalUnitLen 4 becomes 26 bytes; a second start code at index
									// 15 gives 15-5-4 = 6 written at 5 and 26-15-4 = 7 written at
									// 15.
									byte [] newBuf = new byte[packetSize-nalUnitLen];
									System.arraycopy(bodyBuf, 0, newBuf, 0, 5);
									System.arraycopy(bodyBuf,5+nalUnitLen, newBuf, 5, packetSize-(5+nalUnitLen));
									this.videoPacket.setDataBuffer(newBuf);
									int nalIdx = 5;										
									// The scan starts after the first start code, at index 9, and
									// stops 4 bytes before the end, so a start code in the last 4
									// bytes is not found.
									for(int i=9;i<newBuf.length-4;i++)
									{
										if (newBuf[i+0]==0 &&
											newBuf[i+1]==0 && 
											newBuf[i+2]==0 && 
											newBuf[i+3]==1)
										{
											int nalDataLen = i-nalIdx-4;
											BufferUtils.intToByteArray(nalDataLen, newBuf, nalIdx, 4);
											nalIdx = i;
										}
									}
									int nalDataLen = newBuf.length-nalIdx-4;
									BufferUtils.intToByteArray(nalDataLen, newBuf, nalIdx, 4);
								}
							}
							
							int packetBodySize = this.videoPacket.getSize();

							// The start-code mixing repair works only with 4-byte length fields.
							// If it throws, the error is logged and the buffer stays unchanged.
							if (nalUnitLen == 4 && fixStartcodeMix && packetBodySize > 5)
							{
								try
								{
									byte [] newbuf = H264Utils.fixH264VideoNALLenStartcodeMix(this.videoPacket.getData(), 5, this.videoPacket.getSize() - 5, startcodeMixMode);
									this.videoPacket.setDataBuffer(newbuf);
								}catch(Exception e)
								{
									WMSLogger ml = WMSLoggerFactory.getLogger(null);
									ml.error(Base64.substring("",29*47)+e.toString());
								}
								packetBodySize = this.videoPacket.getSize();
							}
							
							// The header frame type is compared with the type read from the NAL
							// units. If both are in 1..3 and differ, the header is changed to
							// match. Example: header 0x27 with actual type 1 becomes 0x17.
							if (fixFrameType && packetBodySize > 5)
							{
								int actualFrameType = -1;
								try
								{								
									actualFrameType = H264Utils.extractFrameType(this.videoPacket.getData(), 5, this.videoPacket.getSize() - 5,nalUnitLen);
								}catch(Exception e)
								{
									WMSLogger ml = WMSLoggerFactory.getLogger(null);
									ml.error(FileChunk.toString(116-38, "")+e.toString());				
								}
								
								
								int frameType = FLVUtils.getFrameType(b1);
								
								if (frameType != actualFrameType)
								{
									if (frameType >= 1 && frameType <= 3 &&
											actualFrameType >= 1 && actualFrameType <= 3)
									{
										byte [] frameBuf = this.videoPacket.getData();
										// b1 gets the new value as well, so the AUD choice below
										// uses the new frame type.
										frameBuf[0] = (byte) (b1 = (byte) ((frameBuf[0] & 0xF) | ((actualFrameType & 0x0F) << 4)));
									}										
								}
							}
							
							// Makes sure every frame starts with an access unit delimiter, and
							// that key frames also carry SPS and PPS units taken from the current
							// config packet.
							if (injectCodecConfig && packetBodySize > 5)
							{
								int keyFrameType = FLVUtils.getFrameType(b1);
								
								int audIdx = -1;
								int spsIdx = -1;
								int ppsIdx = -1;
								
								class TmpNalPtr
								{
									byte[] bytes = null;
									int offset = 0;
									int length = 0;
									public TmpNalPtr(byte[] bytes, int offset, int length)
									{
										this.bytes = bytes;
										this.offset = offset;
										this.length = length;
									}
								};
								
								List<TmpNalPtr> nalus = new ArrayList<TmpNalPtr>();
							
								int nalOffset = 5;
								// Each step needs a whole length field plus the NAL type byte. The
								// low 5 bits of that byte give the type.
								while((nalOffset+nalUnitLen+1)<= packetBodySize)
								{
									int nalSize = BufferUtils.byteArrayToInt(bodyBuf, nalOffset, nalUnitLen);
									
									byte nalType = (byte)(bodyBuf[nalOffset+nalUnitLen] & 0x1F);
								
									// 9: access unit delimiter, 7: SPS, 8: PPS
									if (nalType == 9)
										audIdx = nalOffset;
									else if (nalType == 7)
										spsIdx = nalOffset;
									else if (nalType == 8)
										ppsIdx = nalOffset;
									
									nalus.add(new TmpNalPtr(bodyBuf, nalOffset, nalSize+nalUnitLen));
									 
									nalOffset += nalUnitLen+nalSize;
									
									if (nalOffset >= packetBodySize)
										break;
								}
								
								boolean modified = false;
								
								// When no delimiter is found, a 2-byte one is put first, with its
								// length field ending in the value 2. Its second byte is 0x10 for
								// frame type 1, 0x50 for type 3 and 0x30 for all other types.
								if (audIdx < 0)
								{
									byte [] audNal = new byte[nalUnitLen+2];
									audNal[nalUnitLen-1] = 2;
									audNal[nalUnitLen+0] = 9;
				
									audNal[nalUnitLen+1] = 0x30;
									if (keyFrameType == 1)
									{
										audNal[nalUnitLen+1] = 0x10;
									}
									else if (keyFrameType == 3)
									{
										audNal[nalUnitLen+1] = 0x50;
									}
									
									nalus.add(0, new TmpNalPtr(audNal, 0, audNal.length));
									modified = true;
								}

								// Only key frames get missing SPS or PPS units. SPS goes at index
								// 1 and the first PPS at index 2, after the delimiter.
								if (keyFrameType == 1 && (spsIdx < 0 || ppsIdx<0))
								{
									AMFPacket config = getVideoCodecConfigPacket(tc);
									if (config!=null)
									{
										byte [] cdata = config.getData();
										if (cdata!=null)
										{
											int clen = config.getSize();
											if (clen > 5)
											{
												// The config data after the 5-byte header is split
												// into its SPS and PPS list; nothing is inserted
												// unless both are present.
												H264CodecConfigParts parts = H264Utils.breakApartAVCC(cdata, 5, clen-5);
												
												if (parts.sps!=null && parts.ppss!=null)
												{
													if (spsIdx < 0)
													{
														byte [] spsBytes = parts.sps;
														byte [] newNal = new byte[nalUnitLen+spsBytes.length];
														BufferUtils.intToByteArray(spsBytes.length, newNal, 0, nalUnitLen);
														byte nalType = 7;
														newNal[nalUnitLen] = nalType;
														System.arraycopy(spsBytes,  0, newNal, nalUnitLen, spsBytes.length);
														nalus.add(1, new TmpNalPtr(newNal, 0, newNal.length));
														modified = true;
													}
													if (ppsIdx < 0)
													{
														byte [] tmpNal = parts.ppss.get(0);
														byte [] newNal = new byte[nalUnitLen+tmpNal.length];
														BufferUtils.intToByteArray(tmpNal.length, newNal, 0, nalUnitLen);
														byte nalType = 8;
														newNal[nalUnitLen] = nalType;
														System.arraycopy(tmpNal,  0, newNal, nalUnitLen, tmpNal.length);
														nalus.add(2, new TmpNalPtr(newNal, 0, newNal.length));
														modified = true;													
													}
												}
											}
										}
									}
								}
								
								// The body is rebuilt as the 5-byte header followed by every NAL
								// entry in list order. Example: header 5, delimiter 6 and a
								// 100-byte slice give 111 bytes.
								if (modified)
								{
									int newBodySize = 5;
									Iterator<TmpNalPtr> nalIter = nalus.iterator();
									while(nalIter.hasNext())
									{
										TmpNalPtr tmpNalPtr = nalIter.next();
										newBodySize += tmpNalPtr.length;
									}
									
									byte [] newBuf = new byte[newBodySize];
									this.videoPacket.setDataBuffer(newBuf);
									packetBodySize = this.videoPacket.getSize();
							
									int nalPtr = 0;
									System.arraycopy(bodyBuf, 0, newBuf, nalPtr, 5);
									nalPtr += 5;
									nalIter = nalus.iterator();
									while(nalIter.hasNext())
									{
										TmpNalPtr tmpNalPtr = nalIter.next();
										System.arraycopy(tmpNalPtr.bytes, tmpNalPtr.offset, newBuf, nalPtr, tmpNalPtr.length);
										nalPtr += tmpNalPtr.length;
									}
								}
							}
							
							// extract SEI messages
							if (!mediaStream.isVideoH264SEIListenerEmpty())
							{
								// SEI messages are parsed only when listeners exist. Listeners see
								// the packet, and any changes they make are written back into it.
								H264SEIMessages sei = H264SEIMessages.extractSEIMessages(videoPacket,nalUnitLen);
								if (sei!=null)
								{
									mediaStream.notifyVideoH264Packet(videoPacket, sei);
									if (sei.isModified())
										sei.injectSEIMessages(this.videoPacket, nalUnitLen);
								}
							}						
						}

						
						// An AVC config packet is stored by timecode, so later lookups at or after
						// tc find it, and codec info is sent.
						if (!isCommandFrame && b2==0)
						{
							isBreakApart = true;
							synchronized(videoCodecConfigs)
							{
								videoCodecConfigs.put(new Long(tc), this.videoPacket);
								lastVideoCodecConfig.set(this.videoPacket);
								videoCodecConfigCount = videoCodecConfigs.size();
							}

							notifyCodecInfoVideo(codecId, this.videoPacket);
						}
					}
					else if (codecId == 11)
					{
						// Codec 11 follows the same rule: a config packet whose second byte is 0
						// is stored and reported.
						boolean isBreakApart = false;
						if (!isCommandFrame && b2==0)
						{
							isBreakApart = true;
							synchronized(videoCodecConfigs)
							{
								videoCodecConfigs.put(new Long(tc), this.videoPacket);
								lastVideoCodecConfig.set(this.videoPacket);
								videoCodecConfigCount = videoCodecConfigs.size();
							}


							notifyCodecInfoVideo(codecId, this.videoPacket);
						}						
					}
					else if (codecId == 8)
					{
						boolean isBreakApart = false;
						if (!isCommandFrame && b2==0)
						{
							isBreakApart = true;
							synchronized(videoCodecConfigs)
							{
								videoCodecConfigs.put(new Long(tc), this.videoPacket);
								lastVideoCodecConfig.set(this.videoPacket);
								videoCodecConfigCount = videoCodecConfigs.size();
							}

							notifyCodecInfoVideo(codecId, this.videoPacket);
						}						
					}
					else if (codecId == 10)
					{
						boolean isBreakApart = false;
						if (!isCommandFrame && b2==0)
						{
							isBreakApart = true;
							synchronized(videoCodecConfigs)
							{
								videoCodecConfigs.put(new Long(tc), this.videoPacket);
								lastVideoCodecConfig.set(this.videoPacket);
								videoCodecConfigCount = videoCodecConfigs.size();
							}

							notifyCodecInfoVideo(codecId, this.videoPacket);
						}						
					}
					else
					{						
						// For a codec without config packets, a null entry at tc ends the previous
						// config, so lookups from tc on return null.
						if (lastVideoCodecConfig.get() != null)
						{
							synchronized(videoCodecConfigs)
							{
								videoCodecConfigs.put(new Long(tc), null);
								lastVideoCodecConfig.set(null);
								videoCodecConfigCount = videoCodecConfigs.size();
							}														
						}
						// Info for such codecs is sent once, until resetTimecodes sets the flag
						// again; the config branches above do not clear this flag.
						if (needVideoCodecInfo)
						{
							notifyCodecInfoVideo(codecId, this.videoPacket);
							needVideoCodecInfo = false;
						}						
					}
				}
				
				// Delta from the last accepted video packet, 0 for the first one.
				// lastReceivedVideoTC changes only for accepted packets, so a dropped packet does
				// not affect the next delta.
				long tck = lastReceivedVideoTC == -1 ? 0:tc - lastReceivedVideoTC;
				
				if (addPacket)
				{
					packetSeq++;
					this.lastReceivedVideoTC = tc;
					
	                // maxTimecode goes up when tc is higher. It also drops back to a lower tc once
	                // more than 10 packets have passed since the last update.
	                if ((packetSeq - maxTimecodeSeq.get()) > 10L || tc > maxTimecode.get())
	                {
	                	maxTimecode.set(tc);
	                	maxTimecodeSeq.set(packetSeq);
	                }

					videoPacket.setTimecodes(tck, tc);
					if (this.timecodeDebug != null)
					{
						long time = System.currentTimeMillis();
						if (this.timecodeDebug.videoCount < 30)
						{
							this.timecodeDebug.videoTimeMs = time;
							this.timecodeDebug.videoTimecode = tc;
							this.timecodeDebug.videoCount++;
						}
						else
						{
							String enc = StringUtils.intToHexStr(videoPacket.getFirstByte() & 0xFF, 2);
							String pSize = StringUtils.intToStr(packetSize, 5);
							// Expected arrival is the reference wall time plus the timecode
							// advance. A positive offset means the packet came early; a space is
							// put in front of positive values.
							long expectedTime = this.timecodeDebug.videoTimeMs + (tc-this.timecodeDebug.videoTimecode); 
							long offsetTime = expectedTime - time;
							String offsetTimeStr = ""+offsetTime;
							if (offsetTime > 0)
								offsetTimeStr = " "+offsetTime;
							String videoStr = FileChunk.toString(1526/236, "")+mediaStream.getContextStr()+Base64.substring("",27-4)+enc+Base64.substring("",32-27)+pSize+Base64.substring("",525/94)+tc+""+tck+Base64.substring("",356/101)+time+""+offsetTimeStr;
							if (debugLogging)
							{
								WMSLogger ml = WMSLoggerFactory.getLogger(null);
								ml.debug(videoStr);
							}
							else
							{
								WMSLogger ml = WMSLoggerFactory.getLogger(null);
								ml.info(videoStr);
							}
						}					
					}
                	
					// In sorting mode the sorter gives sequence numbers at flush time; otherwise
					// the packet gets packetSeq now.
					if (packetSortingEnabled)
						packetSorter.addVideo(videoPacket, System.currentTimeMillis());
					else
					{
						videoPacket.setSeq(packetSeq);
						packets.add(videoPacket);
					}
					
					// A key frame becomes the pending key frame and is published as lastKeyFrame
					// at the next flush.
					if (FLVUtils.isVideoKeyFrame(videoPacket))
					{
						pendingKeyFrame = videoPacket;
						
						if (logKeyFrameTimecodes)
						{
							long fileTCb = this.videoPacket.getAbsTimecode();
							long fileTC = fileTCb;
							// For AVC, bytes 2 to 4 hold the composition time offset, which is
							// added for the logged presentation time. Example: 1000 plus an offset
							// of 66 logs 1066.
							if (codecId == 7 && packetSize >= 5)
							{
								// adjust for composition time
								long cdt = BufferUtils.byteArrayToLong(videoPacket.getData(), 2, 3);
								fileTC = fileTC + cdt;							
							}
							WMSLogger ml = WMSLoggerFactory.getLogger(null);
							ml.info(FileChunk.toString(117 - 64, "")+mediaStream.getContextStr()+FileChunk.toString(49*9, "")+fileTCb+Base64.substring("",13*5)+fileTC);
						}
					}	
					
					newPacket(videoPacket);
					
					// Audio and video call checkFlush without forcing, so timing decides; data
					// packets force a flush.
					checkFlush(tc, false);
				}
			}
			catch(Exception e)
			{
				// Any exception during processing is logged at debug level, and the packet is
				// dropped because videoPacket is cleared below.
				WMSLogger ml = WMSLoggerFactory.getLogger(null);
				ml.debug(Base64.substring("",23-9)+mediaStream.getContextStr()+Base64.substring("",22+7)+e.toString());
			}
			
			videoPacket = null;
		}
	}

	/**
	 * Builds audio codec info from a packet and passes it to the stream. Parse failures are logged
	 * and send nothing, except for codecs in the default case, which always send their id.
	 */
	public void notifyCodecInfoAudio(int codecId, AMFPacket codecPacket)
	{
		MediaCodecInfoAudio audioInfo = null;
		
		switch(codecId)
		{
			case 2:
				// MP3
				try
				{
					byte data[] = codecPacket.getData();				
					// MP3 needs more than 5 bytes; the 4 header bytes start after the FLV audio
					// byte. If there is no sync, nothing is sent.
					if (data.length > 1 + 4)
					{
						byte buf[] = new byte[4];
						MP3HeaderData header = new MP3HeaderData();
						
						System.arraycopy(data, 1, buf, 0, 4);
						int sync = MP3BufferedDecoder.syncHeader((byte)0, buf, header);
						if (sync == 0)
							break;
	
						MP3BufferedDecoder.decodeHeader(sync, 0, header);
						
						// Header mode 3 gives one channel, and modes 0 to 2 give two.
						int channels = 2;
						switch(header.h_mode)
						{
							case 0:
								channels = 2;
								break;
		
							case 1:
								channels = 2;
								break;
		
							case 2:
								channels = 2;
								break;
		
							case 3:
								// single channel
								channels = 1;
								break;
						}
						
						audioInfo = new MediaCodecInfoAudio();
						audioInfo.setCodecId(2);
						audioInfo.setAudioObjectType(MP3Utils.layerToObjectType(header.h_layer));
						audioInfo.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(header));
						audioInfo.setAudioChannels(channels);
						audioInfo.setAudioSampleFrequency(MP3BufferedDecoder.frequency(header));
					}
				}
				catch(Exception e)
				{
					WMSLogger ml = WMSLoggerFactory.getLogger(null);
					ml.error(FileChunk.toString(83 - 76, "")+mediaStream.getContextStr()+FileChunk.toString(941/143, "")+e.toString());
				}
				break;
				
			case 10:

				// AAC codec config packet
				try
				{
					// AAC config data starts after the FLV audio byte and the packet type byte.
					// Those bytes are copied and stored as the codec config.
					byte data[] = codecPacket.getData();
					int offset = 2;
					AACFrame frame = AACUtils.decodeAACCodecConfig(data, offset);
					if (frame != null)
					{
						byte codecConfig[] = new byte[data.length - offset];
						System.arraycopy(data, offset, codecConfig, 0, codecConfig.length);

						audioInfo = new MediaCodecInfoAudio();
						audioInfo.setCodecId(10);
						audioInfo.setAudioObjectType(frame.getProfileObjectType());
						audioInfo.setAudioSamplesPerFrame(frame.getSampleCount());
						audioInfo.setAudioChannels(frame.getChannels());
						audioInfo.setAudioSampleFrequency(frame.getSampleRate());
						audioInfo.setCodecConfig(codecConfig);
					}
				}
				catch (Exception e)
				{
					WMSLogger ml = WMSLoggerFactory.getLogger(null);
					ml.error(FileChunk.toString(2 + 74, "")+mediaStream.getContextStr()+Base64.substring("",3-28)+e.toString());
				}
				break;
			
			case 9:
				// Opus codec config packet
				try
				{
					byte data[] = codecPacket.getData();
					int offset = 2;

					// Opus info comes from the track data after the same 2-byte header; a null
					// result sends nothing.
					audioInfo = WebMUtils.webmTrackToAudioCodecConfig(data, offset, data.length-offset);
				}
				catch (Exception e)
				{
					WMSLogger ml = WMSLoggerFactory.getLogger(null);
					ml.error(FileChunk.toString(126-25, "") + mediaStream.getContextStr()+Base64.substring("",27+122)+e.toString());	
				}
				break;
			// For codecs not listed, only the id is sent.
			default:
				audioInfo = new MediaCodecInfoAudio();
				audioInfo.setCodecId(codecId);
				break;
		}

		// An exception thrown by stream listeners is logged and does not reach addAudioData.
		if (audioInfo != null)
		{
			try
			{
				mediaStream.notifyActionOnCodecInfoAudio(audioInfo);
			}
			catch(Exception e)
			{
				WMSLogger ml = WMSLoggerFactory.getLogger(null);
				ml.error(FileChunk.toString(22 - -33, "")+mediaStream.getContextStr()+FileChunk.toString(15*15, "")+e.toString());				
			}
		}
	}

	/**
	 * Builds video codec info from a config packet. The config data starts after the 5-byte FLV
	 * video header, and the default case sends only the codec id.
	 */
	public void notifyCodecInfoVideo(int codecId, AMFPacket packetData)
	{
		MediaCodecInfoVideo videoInfo = null;
				
		switch(codecId)
		{
			case 7:
				// AVCC codec config
				try
				{
					byte data[] = packetData.getData();
					// AVCC gives profile, level, coded and display size and frame rate; bytes
					// after the header are stored as the codec config.
					H264CodecConfigInfo configInfo = H264Utils.decodeAVCC(data, 5);
					if (configInfo != null) {
						videoInfo = new MediaCodecInfoVideo();
						byte configBytes[] = new byte[data.length-5];
						System.arraycopy(data, 5, configBytes, 0, configBytes.length);

						videoInfo.setCodecId(codecId);
						videoInfo.setVideoLevel(configInfo.levelIDC);
						videoInfo.setVideoProfile(configInfo.profileIDC);
						videoInfo.setVideoWidth(configInfo.width);
						videoInfo.setVideoHeight(configInfo.height);
						videoInfo.setDisplayWidth(configInfo.displayWidth);
						videoInfo.setDisplayHeight(configInfo.displayHeight);
						videoInfo.setFrameRate(configInfo.frameRate);
						videoInfo.setCodecConfig(configBytes);
					}
				}
				catch(Exception e)
				{
					WMSLogger ml = WMSLoggerFactory.getLogger(null);
					ml.error(FileChunk.toString(43 + 45, "")+mediaStream.getContextStr()+FileChunk.toString(15*9, "")+e.toString());				
				}
				break;
			case 11:
				// MPEG-2 sequence header
				try
				{
					byte data[] = packetData.getData();
					// MPEG-2 sequence header data is decoded and copied in the same way; a null
					// decode result sends nothing.
					MPEG2CodecConfigInfo configInfo = MPEG2Utils.decodeConfigBytes(data, 5, data.length-5);
					if (configInfo != null) 
					{
						videoInfo = new MediaCodecInfoVideo();

						byte configBytes[] = new byte[data.length-5];
						System.arraycopy(data, 5, configBytes, 0, configBytes.length);

						videoInfo.setCodecId(codecId);
						videoInfo.setVideoLevel(configInfo.level);
						videoInfo.setVideoProfile(configInfo.profile);
						videoInfo.setVideoWidth(configInfo.frameWidth);
						videoInfo.setVideoHeight(configInfo.frameHeight);
						videoInfo.setDisplayWidth(configInfo.displayWidth);
						videoInfo.setDisplayHeight(configInfo.displayHeight);
						videoInfo.setFrameRate(configInfo.frameRate);
						videoInfo.setCodecConfig(configBytes);
					}
				}
				catch(Exception e)
				{
					WMSLogger ml = WMSLoggerFactory.getLogger(null);
					ml.error(Base64.substring("",-32 - -15)+mediaStream.getContextStr()+FileChunk.toString(548/179, "")+e.toString());
				}
				break;
			case 10:
				// MPEG-4 sequence header
				try
				{
					byte data[] = packetData.getData();
					MPEG4CodecConfigInfo configInfo = MPEG4Utils.decodeConfigBytes(data, 5, data.length-5);
					if (configInfo != null) 
					{
						videoInfo = new MediaCodecInfoVideo();
						byte configBytes[] = new byte[data.length-5];
						System.arraycopy(data, 5, configBytes, 0, configBytes.length);

						videoInfo.setCodecId(codecId);
						videoInfo.setVideoLevel(configInfo.level);
						videoInfo.setVideoProfile(configInfo.profile);
						videoInfo.setVideoWidth(configInfo.frameWidth);
						videoInfo.setVideoHeight(configInfo.frameHeight);
						videoInfo.setDisplayWidth(configInfo.displayWidth);
						videoInfo.setDisplayHeight(configInfo.displayHeight);
						videoInfo.setFrameRate(configInfo.frameRate);
						videoInfo.setCodecConfig(configBytes);
					}
				}
				catch(Exception e)
				{
					WMSLogger ml = WMSLoggerFactory.getLogger(null);
					ml.error(FileChunk.toString(-64 - -17, "")+mediaStream.getContextStr()+FileChunk.toString(39+15, "")+e.toString());
				}
				break;
			case 8:
				// WebM track config
				try
				{
					byte data[] = packetData.getData();
					int offset = 5;
					// WebM track data is turned into info directly; errors are logged and send
					// nothing.
					videoInfo = WebMUtils.webmTrackToVideoCodecConfig(data, offset, data.length-offset);
				}
				catch(Exception e)
				{
					WMSLogger ml = WMSLoggerFactory.getLogger(null);
					ml.error(Base64.substring("",1052/190)+mediaStream.getContextStr()+FileChunk.toString(59+27, "") + e.toString());
				}
				break;
			default:
				videoInfo = new MediaCodecInfoVideo();
				videoInfo.setCodecId(codecId);
				break;
		}

		if (videoInfo != null)
		{
			try
			{
				mediaStream.notifyActionOnCodecInfoVideo(videoInfo);
			}
			catch(Exception e)
			{
				WMSLogger ml = WMSLoggerFactory.getLogger(null);
				ml.error(FileChunk.toString(63*13, "")+mediaStream.getContextStr()+FileChunk.toString(1492/249, "")+e.toString());				
			}
		}
	}

	/**
	 * Discards a partly built data packet with a warning, so the next chunk starts a new one.
	 */
	public void startDataPacket()
	{
		if (dataPacket!=null)
		{
			WMSLogger ml = WMSLoggerFactory.getLogger(null);
			ml.warn(FileChunk.toString(413/106, "")+mediaStream.getContextStr()+FileChunk.toString(117-94, ""));
			dataPacket = null;
		}
	}
	
	/**
	 * Appends a data chunk. A completed packet that carries metadata is merged into metadataPacket
	 * and passed to listeners and transcoders. Queued data packets always force a flush.
	 */
	public void addDataData(byte[] data, int offset, int len, int packetSize, long timecode)
	{
		// check license holder

		boolean licenseCheck = false;
		synchronized(licenseLock)
		{
			if (licenseCheckPending) {
				licenseCheck = true;
				licenseCheckPending = false;
			}
		}
		
		if (licenseCheck)
		{
			IApplicationInstance appInstance = mediaStream.getStreams().getAppInstance();

			int mode = 0;

			if (mediaStream.isTranscodeResult())
			{
				BigInteger i1 = (BigInteger)MediaStreamBase.sinfo.get("");
				byte [] kb = i1.toByteArray();
				String key = mediaStream.getExt()+""+mediaStream.getName()+""+BufferUtils.encodeHexString(kb)+Base64.substring("",-57-16);
				byte [] kbytes = key.getBytes();
				int tss = Integer.MAX_VALUE;
				for(int i=0;i<kbytes.length;i++)
				{
					tss = (tss + ((tss << 1)+(tss << 4)+(tss << 7)+(tss <<8)+(tss<<24))) ^ kbytes[i];
				}
				
				if ((tss & Integer.MAX_VALUE) == ((MediaStream)mediaStream).getTss())
					mode |= 8;

			}
			
			licenseHolder = mediaStream.getStreams().addLicense(mediaStream, mode);

			if (licenseHolder!=null)
			{
				if (!licenseHolder.isValid())
				{
					WMSLogger ml = WMSLoggerFactory.getLogger(LiveReceiver.class);					
					ml.warn(RTMPRequestAdapter.fN(ModuleConnect.getN(145)).replace(Base64.substring("",13*7), appInstance.getContextStr()+""+mediaStream.getName()));					
				}				
			}
		}
		
		if (licenseHolder!=null)
		{
			if (!licenseHolder.isValid())
				return;
		}

		ensureDataPacket(packetSize);

		int error = this.dataPacket.addData(data, offset, len);
		if (error==0)
		{
			boolean addPacket = true;
			try
			{
				boolean isOnMetaData = false;
				byte [] uncompressedBytes = null;
				byte [] compressedBytes = this.dataPacket.getData();				
				
				// A leading zero byte is skipped before AMF parsing.
				if (compressedBytes != null && compressedBytes.length>0)
				{
					int dataoffset = 0;
					if (compressedBytes[0]==0)
						dataoffset++;
					
					AMFDataList dataList = new AMFDataList(compressedBytes, dataoffset, compressedBytes.length-dataoffset);
	                
					// AMF types: 2 string, 3 object, 8 mixed array
					if (dataList.size() > 1 && dataList.get(0).getType() == 2)
					{
						// A first string equal to the Base64.substring constant marks a wrapped
						// message. The wrapper is removed, merging is forced and the packet is
						// dropped unless pass-through is set.
						String header = dataList.getString(0);
						boolean merge = this.mediaStream.isMergeOnMetadata();
						if (header.equals(Base64.substring("",39*3)))
						{
							if (!metadataPassThrough)
								addPacket = false;
							merge = true;
							isOnMetaData = true;
							dataList.remove(0);
						}
						
						// Only a named metadata message whose second item is an object (3) or a
						// mixed array (8) is merged; other data passes through unchanged.
						if (dataList.size() > 1 && dataList.get(0).getType() == 2 && dataList.getString(0).equalsIgnoreCase(Base64.substring("",17*11)))
						{
							int dataType = dataList.get(1).getType();
							if (dataType == 3 || dataType == 8)
							{								
				                AMFDataObj metaData = new AMFDataObj();
				                
				                // Earlier keys are copied first and new keys overwrite them.
				                // Example: previous {width:640, duration:0} and new {width:1280}
				                // give {width:1280, duration:0}.
				                if (merge)
				                {				               
									AMFPacket prevMetaData = metadataPacket.get();									
									if (prevMetaData != null)
					                {
										AMFDataList prevDataList = null;
										try
										{
											// The stored packet has no leading byte to skip. If it
											// cannot be parsed, merging goes on without it.
											prevDataList = new AMFDataList(prevMetaData.getData());
										}
										catch(Exception e)
										{
											prevDataList = null;
										}
										if (prevDataList != null && prevDataList.size()>1)
										{
											int prevDataType = prevDataList.get(1).getType();
											if (prevDataType == 3)
											{
												AMFDataObj prevData = (AMFDataObj)prevDataList.get(1);
												for(String key: (List<String>)(List)prevData.getKeys()) {
													metaData.put(key, prevData.get(key));
												}
											}
											else if (prevDataType == 8)
											{
												AMFDataMixedArray prevData = (AMFDataMixedArray)(Object)prevDataList.get(1);
												for(String key: (List<String>)(List)prevData.getKeys()) {
													metaData.put(key, prevData.get(key));
												}												
											}
										}
					                }
				                }
								if (dataType == 3)
								{
									AMFDataObj data1 = (AMFDataObj)dataList.get(1);
									for(String key: (List<String>)(List)data1.getKeys()) {
										metaData.put(key, data1.get(key));
									}
								}
								else if (dataType == 8)
								{
									AMFDataMixedArray data1 = (AMFDataMixedArray)(Object)dataList.get(1);
									for(String key: (List<String>)(List)data1.getKeys()) {
										metaData.put(key, data1.get(key));
									}
								}
								// The merged result is serialised as a name item plus the object.
								// It becomes a new type 18 packet with timecode fields of zero.
								AMFDataList metaDataList = new AMFDataList();
								metaDataList.add(new AMFDataItem(Base64.substring("",45-25)));
								metaDataList.add(metaData);
								
								uncompressedBytes = metaDataList.serialize();

								AMFPacket onMetaDataPacket = new AMFPacket(18, 0, uncompressedBytes.length);
	
			                    // add metaData tag to the stream
								onMetaDataPacket.addData(uncompressedBytes, 0, uncompressedBytes.length);
								// Listeners get the packet first, then transcoders, and only after
								// that does it become the stored metadata.
								this.mediaStream.notifyActionOnMetaData(onMetaDataPacket);
								newOnMetadata(onMetaDataPacket, timecode, isOnMetaData);
								metadataPacket.set(onMetaDataPacket);
																
								// With rewriting on, the queued packet carries the merged bytes
								// even if it was dropped above.
								if (this.rewriteMetadataBuffer)
								{
									this.dataPacket.setDataBuffer(uncompressedBytes);
									addPacket = true;
								}
							}
						}						
					}
				}
			}
			catch(Exception e)
			{
				// A parse failure only logs. addPacket keeps its value, so data that cannot be
				// parsed is still queued.
				WMSLogger ml = WMSLoggerFactory.getLogger(LiveReceiver.class);
				ml.warn(Base64.substring("",5 - -25)+e.toString());				
			}
			
			try
			{
				if (addPacket)
				{
					// Data timecodes get no offset, and the delta is 0 for the first data packet.
					long endTC = lastReceivedDataTC == -1 ? 0:timecode - lastReceivedDataTC;
					lastReceivedDataTC = timecode;
					packetSeq ++;
					dataPacket.setTimecodes(endTC, timecode);
					if (packetSortingEnabled)
						packetSorter.addData(dataPacket, System.currentTimeMillis());
					else
					{
						dataPacket.setSeq(packetSeq);
						packets.add(dataPacket);
					}
					
					newPacket(dataPacket);
					
					// Data packets force a flush at once, so metadata and cue data reach players
					// without waiting for the threshold.
					checkFlush(timecode, true);
				}
			}
			catch(Exception e)
			{
				WMSLogger ml = WMSLoggerFactory.getLogger(null);
				ml.debug(FileChunk.toString(41 * 29, "")+mediaStream.getContextStr()+FileChunk.toString(-45-19, "")+e.toString());
			}
			// Cleared whether processing worked or not, so the next chunk starts a new packet.
			this.dataPacket = null;
		}
	}
	
	/**
	 * AAC has audio codec id 10 in the high nibble; for example, 0xAF is true.
	 */
	public boolean isAAC(int firstByte) 
	{
		return (firstByte & 0xF0)==0xA0;
	}

	/**
	 * H.264 has video codec id 7 in the low nibble; for example, 0x17 and 0x27 are true.
	 */
	public boolean isH264(int firstByte) 
	{
        return (firstByte & 0x0F)==7;
	}

	/**
	 * Discards a partly built audio packet with a warning, so the next chunk starts a new one.
	 */
	public void startAudioPacket()
	{
		if (audioPacket!=null)
		{
			WMSLogger ml = WMSLoggerFactory.getLogger(null);
			ml.warn(Base64.substring("",45 - 32)+mediaStream.getContextStr()+FileChunk.toString(27 - -38, ""));
			audioPacket = null;
		}
	}
	
	/**
	 * Appends an audio chunk. When addData returns 0 it reads the codec, records AAC or Opus
	 * config packets, then queues, distributes and maybe flushes the packet.
	 */
	public void addAudioData(byte[] data, int offset, int len, int packetSize, long timecode)
	{
		boolean licenseCheck = false;
		synchronized(licenseLock)
		{
			if (licenseCheckPending) {
				licenseCheck = true;
				licenseCheckPending = false;
			}
		}
				
		if (licenseCheck)
		{
			IApplicationInstance appInstance = mediaStream.getStreams().getAppInstance();

			int mode = 0;

			if (mediaStream.isTranscodeResult())
			{
				BigInteger i1 = (BigInteger)MediaStreamBase.sinfo.get("");
				byte [] kb = i1.toByteArray();
				String key = mediaStream.getExt()+""+mediaStream.getName()+""+BufferUtils.encodeHexString(kb)+Base64.substring("",-1-1);
				byte [] kbytes = key.getBytes();
				int tss = Integer.MAX_VALUE;
				for(int i=0;i<kbytes.length;i++)
				{
					tss = (tss + ((tss << 1)+(tss << 4)+(tss << 7)+(tss <<8)+(tss<<24))) ^ kbytes[i];
				}
				if ((tss & Integer.MAX_VALUE) == ((MediaStream)mediaStream).getTss())
					mode |= 8;

			}
			
			licenseHolder = mediaStream.getStreams().addLicense(mediaStream, mode);

			if (licenseHolder!=null)
			{
				if (!licenseHolder.isValid())
				{
					WMSLogger ml = WMSLoggerFactory.getLogger(LiveReceiver.class);					
					ml.warn(RTMPRequestAdapter.fN(ModuleConnect.getN(145)).replace(Base64.substring("",256/39), appInstance.getContextStr()+""+mediaStream.getName()));					
				}				
			}
		}

		if (licenseHolder!=null)
			if (!licenseHolder.isValid())
				return;
		
		ensureAudioPacket(packetSize);
			
		int error = this.audioPacket.addData(data, offset, len);
		if (error==0)
		{
			try
			{
				// The audio offset is applied once, and later steps use tc.
				long tc = timecode + audioOffset;
					
				int codecId = -1;
				int b1 = 0;
				int b2 = 0;
				boolean addPacket =  true;
				
				if (packetSize >= 1)
				{
					b1 = audioPacket.getFirstByte();
					// The audio codec id is the high nibble of the first byte, unlike video.
					codecId = (b1 >> 4) & 0x0F;
				}
				if (packetSize >= 2)
				{
					b2 = audioPacket.getSecondByte();
				}					
				
				if (codecId != -1)
				{
					synchronized(audioCodecConfigs) 
					{
						audioCodecId = codecId;
					}
				}

				if (packetSize >= 2 && codecId != -1)
				{
					// For AAC and Opus, a second byte of 0 marks a config packet. It is stored by
					// timecode and reported, and that also clears the need-info flag.
					if (codecId == 10)
					{
						// AAC
						if (b2 == 0)
						{
							synchronized(audioCodecConfigs)
							{
								audioCodecConfigs.put(new Long(tc), this.audioPacket);
								lastAudioCodecConfig.set(this.audioPacket);
								audioCodecConfigCount = audioCodecConfigs.size();
							}							

							notifyCodecInfoAudio(codecId, this.audioPacket);
							needAudioCodecInfo = false;
						}						
					}					
					else if (codecId == 9)
					{
						// Opus
						if (b2 == 0)
						{
							synchronized(audioCodecConfigs)
							{
								audioCodecConfigs.put(new Long(tc), this.audioPacket);
								lastAudioCodecConfig.set(this.audioPacket);
								audioCodecConfigCount = audioCodecConfigs.size();
							}							

							notifyCodecInfoAudio(codecId, this.audioPacket);
							needAudioCodecInfo = false;
						}						
					}
					else
					{
						// Other codecs end any earlier config with a null entry at tc, and their
						// info is sent once.
						if (lastAudioCodecConfig.get() != null)
						{
							synchronized(audioCodecConfigs)
							{
								audioCodecConfigs.put(new Long(tc), null);
								lastAudioCodecConfig.set(null);
								audioCodecConfigCount = audioCodecConfigs.size();
							}														
						}
						if (needAudioCodecInfo)
						{
							notifyCodecInfoAudio(codecId, this.audioPacket);
							needAudioCodecInfo = false;
						}						
					}					
				}
															
				// Audio delta since the last accepted audio packet; 0 for the first.
				long tck = lastReceivedAudioTC == -1 ? 0:tc - lastReceivedAudioTC;				

				if (addPacket)
				{
					packetSeq ++;
					lastReceivedAudioTC = tc;
					
	                // Same maxTimecode rule as video, and both kinds share the counters.
	                if ((packetSeq - maxTimecodeSeq.get()) > 10L || tc > maxTimecode.get())
	                {
	                	maxTimecode.set(tc);
	                	maxTimecodeSeq.set(packetSeq);
	                }

					audioPacket.setTimecodes(tck, tc);
					
					if (this.timecodeDebug != null)
					{
						long time = System.currentTimeMillis();
						if (this.timecodeDebug.audioCount < 30)
						{
							this.timecodeDebug.audioTimeMs = time;
							this.timecodeDebug.audioTimecode = tc;
							this.timecodeDebug.audioCount++;
						}
						else
						{
							String enc = StringUtils.intToHexStr(audioPacket.getFirstByte() & 0xFF, 2);
							String pSize = StringUtils.intToStr(packetSize, 5);
							long expectedTime = this.timecodeDebug.audioTimeMs + (tc-this.timecodeDebug.audioTimecode); 
							long offsetTime = expectedTime - time;
							String offsetTimeStr = ""+offsetTime;
							if (offsetTime > 0)
								offsetTimeStr = " "+offsetTime;
							String audioStr = Base64.substring("",20+75)+mediaStream.getContextStr()+FileChunk.toString(548/120, "")+enc+Base64.substring("",3-13)+pSize+Base64.substring("",73-69)+tc+""+tck+Base64.substring("",531/171)+time+""+offsetTimeStr;
							if (debugLogging)
							{
								WMSLogger ml = WMSLoggerFactory.getLogger(null);
								ml.debug(audioStr);
							}
							else
							{
								WMSLogger ml = WMSLoggerFactory.getLogger(null);
								ml.info(audioStr);
							}
						}					
					}
					
					// Same queueing choice as video: the sorter assigns sequence numbers at flush,
					// otherwise packetSeq is used now.
					if (packetSortingEnabled)
						packetSorter.addAudio(audioPacket, System.currentTimeMillis());
					else
					{
						audioPacket.setSeq(packetSeq);
						packets.add(audioPacket);
					}
					
					newPacket(audioPacket);
																		
					checkFlush(tc, false);
				}
			}
			catch(Exception e)
			{
				WMSLogger ml = WMSLoggerFactory.getLogger(null);
				ml.debug(Base64.substring("",51+111)+mediaStream.getContextStr()+Base64.substring("",29-17)+e.toString());
			}
			// Cleared after processing so the next chunk starts a new packet.
			audioPacket = null;
		}
	}
	
	/**
	 * Counts the published list only; packets waiting in the queue or sorter are not counted.
	 */
	public int getPacketCount()
	{
		return packetList.get().size();
	}

	/**
	 * Absolute timecode of the last published packet, or -1 when the list is empty.
	 */
	public long getLastPacketTC()
	{
		long lastTC = -1;
		List curList = packetList.get();
		int len = curList.size();
		if (len>0)
			lastTC = ((AMFPacket)curList.get(len-1)).getAbsTimecode();
		return lastTC;
	}

	public long getFirstPacketTC()
	{
		long firstTC = -1;
		List curList = packetList.get();		
		if (curList.size()>0)
			firstTC = ((AMFPacket)curList.get(0)).getAbsTimecode();
		return firstTC;
	}

	public AMFPacket getLastPacket()
	{
		List curList = packetList.get();
		int len = curList.size();
		if (len>0)
			return (AMFPacket)curList.get(len-1);
		return null;
	}

	/**
	 * Returns the published list itself, not a copy, and marks its flush timecodes as sent. The
	 * list stays unchanged because each flush swaps in a new one.
	 */
	public List<AMFPacket> getPlayPackets()
	{
		// set the audio and video timecodes
		
		lastSentAudioTC = lastFlushAudioTC;
		lastSentVideoTC = lastFlushVideoTC;
		lastSentDataTC = lastFlushDataTC;
		
		// Later flushes do not change this list, so a caller can walk it without locking.
		return packetList.get();
	}

	/**
	 * Builds the next published list from the current one plus new packets, trims it and publishes
	 * it. Then it notifies players and updates the timecode offset; it must run under flushLock.
	 */
	private final void doFlush(long tc, boolean complete, long curTime)
	{
		List livePackets = new ArrayList();
	
		// Starting from a copy of the published packets keeps the earlier packets within the
		// latency window.
		livePackets.addAll(packetList.get());

		int pcount = 0;
		if (packetSortingEnabled)
		{
			// The sorter returns packets whose sort window has passed. Each gets the next
			// flushSeq, and the last key frame among them is published.
			List newPackets = packetSorter.getPackets(curTime, sortWindow);
			AMFPacket lastKeyFrame = null;
			for (Iterator iterator = newPackets.iterator(); iterator.hasNext();) {
				AMFPacket packet = (AMFPacket) iterator.next();
				flushSeq++;
				packet.setSeq(flushSeq);
				if (FLVUtils.isVideoKeyFrame(packet))
				{
					lastKeyFrame = packet;
				}
				livePackets.add(packet);
				pcount++;
			}
			if (lastKeyFrame != null)
				this.lastKeyFrame.set(lastKeyFrame);
		}
		else
		{
			// Unsorted packets already have packetSeq; the queue is emptied and the pending key
			// frame is published.
			livePackets.addAll(packets);
			pcount = packets.size();
			packets.clear();
			if (pendingKeyFrame != null)
			{
				lastKeyFrame.set(pendingKeyFrame);
				pendingKeyFrame = null;
			}			
		}
		
		// Trimming happens before publishing, so players never see packets outside the window.
		trim(livePackets);
		
		int flushCount = livePackets.size();
		
		// The received timecodes become the flush timecodes, and getPlayPackets later copies them
		// into the sent values.
		lastFlushAudioTC = lastReceivedAudioTC;
		lastFlushVideoTC = lastReceivedVideoTC;
		lastFlushDataTC = lastReceivedDataTC;
		
		// update the play packets		
		packetList.set(livePackets);
		
		if (threadedNotifyEnabled)
			queueNotify();

		long offsetTime = 0;
		
		// The first flush sets the base. Later flushes give wall time elapsed minus timecode
		// advanced. Example: base 10000 and 5000, then wall 12000 with max 6900, gives 2000 - 1900
		// = 100.
		if (this.baseFlushTimecode == -1)
		{
			this.baseFlushTimecode = curTime;
			this.baseMaxTimecode = this.maxTimecodeSeen;
		}
		else
		{
			long pendingOffset = curTime-this.baseFlushTimecode;
			
			// adjust for actual diff between current max and last flush
			long diff = this.maxTimecodeSeen-this.baseMaxTimecode;
			
			// adjust for any jitter in the timeline
			pendingOffset = pendingOffset - diff;
			
			offsetTime = pendingOffset;
		}
		// Stays 0 until the second flush.
		this.timecodeOffset = offsetTime;
		
		if (this.timecodeDebug != null)
		{			
			// Logs the sequence number of the newest published packet and the ms since the
			// previous flush.
			long lastFlush = 0;
			int lpsize = livePackets.size();
			if (livePackets.size()>0)
				lastFlush = ((AMFPacket)livePackets.get(lpsize-1)).getSeq();
			
			long flushDt = 0;
			if (this.timecodeDebug.lastFlushTc >= 0)
				flushDt = curTime - this.timecodeDebug.lastFlushTc;
			
			this.timecodeDebug.lastFlushTc = curTime;
			String debugStr = FileChunk.toString(63*57, "")+mediaStream.getContextStr()+FileChunk.toString(15*21, "")+threadedNotifyEnabled+FileChunk.toString(39*7, "")+pcount+FileChunk.toString(1183/199, "")+flushCount+Base64.substring("",-1-16)+offsetTime+FileChunk.toString(68+44, "")+curTime+""+flushDt+FileChunk.toString(62 - -55, "")+lastFlush;
			if (debugLogging)
			{
				WMSLogger ml = WMSLoggerFactory.getLogger(null);
				ml.debug(debugStr);
			}
			else
			{
				WMSLogger ml = WMSLoggerFactory.getLogger(null);
				ml.info(debugStr);
			}					

		}
	}
	
	/**
	 * Decides whether to flush and does so under flushLock. Forced calls flush at once and leave
	 * maxTimecodeSeen and the flush marks unchanged.
	 */
	private final void checkFlush(long tc, boolean complete)
	{
		boolean doFlush = complete;
		long curTime = System.currentTimeMillis();
		
		synchronized(flushLock)
		{
			if (!doFlush)
			{
				maxTimecodeSeen = tc > maxTimecodeSeen ? tc:maxTimecodeSeen;
				
				// The first call sets both marks to the current values. The threshold tests then
				// fail, so that call does not flush unless flushThreshold is 0 or below.
				lastFlushTimecode = lastFlushTimecode == -1 ? maxTimecodeSeen:lastFlushTimecode;
				
				lastCheckTime = curTime;
				
				lastFlushRealTime = lastFlushRealTime == -1 ? lastCheckTime:lastFlushRealTime;
				
				// Example with threshold 50 and marks at timecode 1000 and wall 20000: timecode
				// 1040 at wall 20030 waits, while 1050 or wall 20050 flushes.
				doFlush = maxTimecodeSeen >= (lastFlushTimecode+flushThreshold) || lastCheckTime >= (lastFlushRealTime+flushThreshold);
				
				if (debugLogging)
				{
					WMSLogger ml = WMSLoggerFactory.getLogger(null);
					ml.debug(Base64.substring("",1280/247)+mediaStream.getContextStr()+FileChunk.toString(63*51, "")+doFlush+""+threadedNotifyEnabled+""+flushThreshold+Base64.substring("",54-15)+maxTimecodeSeen+""+(lastFlushTimecode+flushThreshold)+Base64.substring("",106+16)+lastCheckTime+""+(lastFlushRealTime+flushThreshold));
				}
				
				// Both marks move only when a flush happens, so a slow trickle of packets still
				// flushes after 50 ms of wall time.
				if (doFlush)
				{
					// reset last flush
					lastFlushTimecode = maxTimecodeSeen;
					lastFlushRealTime = lastCheckTime;
				}
			}
			
			// doFlush runs while the lock is held, so publishing stays in order with the next
			// decision.
			if (doFlush)
				doFlush(tc, complete, curTime);
		}
	}

	/**
	 * Key frame from the latest published packets, or null.
	 */
	public AMFPacket getLastKeyFrame()
	{
		return lastKeyFrame.get();
	}

	/**
	 * Removes packets older than the newest packet's absolute timecode minus maxLiveLatency. Every
	 * third call in a row that removes nothing runs a deeper pass; config maps over 10 entries are
	 * also pruned.
	 */
	public void trim(List<AMFPacket> packetList)
	{
		int len = 0;
		
		// trim by LiveLatency
		len = packetList.size();
		if (len==0)
			return;
			
		int dcPacket = 0;
		
		long lastTC = packetList.get(len-1).getAbsTimecode();
		// Example: latency 8000 and newest 20000 give a cutoff of 12000.
		long timeout = lastTC - maxLiveLatency;
		
		// Only the oldest packets at the head are removed; an old packet behind a newer one stays
		// for now.
		while(len>0 && packetList.get(0).getAbsTimecode()<timeout) {
			packetList.remove(0);
			len--;
			dcPacket++;
		}
		
		// after three passes without trimming, drop everything up to the last packet older than the latency window
		if (dcPacket == 0)
			trimCount++;
		else
		{
			trimCount=0;
			trimmed = true;
		}
			
		// The scan runs backward to the last packet below the cutoff and removes it with
		// everything before it. Example: [13000, 11000, 14000] with cutoff 12000 leaves [14000].
		if (trimCount>=3)
		{
			if (len>0)
			{
				int i = len -1;
				while(i >= 0 && packetList.get(i).getAbsTimecode()>=timeout)
					i--;
				for(int j=0;j<=i;j++)
				{
					packetList.remove(0);
					len--;
					dcPacket++;
				}
				
				// filter further according to the max packets per second definition
				if (maxPacketsPerSecond > 0)
				{
					// The count cap is applied only on this deeper pass. Example: 200 per second
					// over 8000 ms keeps the newest 1600 packets.
					int expectedPacketCount = (maxPacketsPerSecond * maxLiveLatency) / 1000;
					if (len>expectedPacketCount)
					{
						while(len>expectedPacketCount)
						{
							packetList.remove(0);
							len--;
							dcPacket++;
						}
					}
				}
			}				
			trimCount = 0;
		}
		
		// Config entries older than the first kept packet are counted, all but the newest two are
		// removed, so a lookup for the head timecode still finds an earlier config. Example: 7
		// older keys means 5 removed.
		if (audioCodecConfigCount>10)
		{
			try
			{
				if (packetList.size()>0)
				{
					long absTC = packetList.get(0).getAbsTimecode();
					
					int keepLen = 0;
					synchronized(this.audioCodecConfigs)
					{						
						Iterator<Long> it = this.audioCodecConfigs.keySet().iterator();
						while(it.hasNext()) {
							Long timecode = it.next();
							if (timecode < absTC)
								keepLen++;
							else
								break;
						}
					
						// With fewer than two older entries, keepLen is zero or below and nothing
						// is removed.
						keepLen -= 2;
						
						for(int i=0;i<keepLen;i++)
						{
							Long timecode = this.audioCodecConfigs.firstKey();
							this.audioCodecConfigs.remove(timecode);
							
							if (this.audioCodecConfigs.size()<=0)
								break;
						}
						
						this.audioCodecConfigCount = this.audioCodecConfigs.size();
					}
				}
			}
			catch(Exception e)
			{
				WMSLogger ml = WMSLoggerFactory.getLogger(null);
				ml.error(FileChunk.toString(934/215, "")+e.toString());
			}
		}

		// The video config map is pruned by the same rule as audio, under its own monitor.
		if (videoCodecConfigCount>10)
		{
			try
			{
				if (packetList.size()>0)
				{
					long absTC = packetList.get(0).getAbsTimecode();
					
					int keepLen = 0;
					synchronized(this.videoCodecConfigs)
					{						
						Iterator<Long> it = this.videoCodecConfigs.keySet().iterator();
						while(it.hasNext()) {
							Long timecode = it.next();
							if (timecode < absTC)
								keepLen++;
							else
								break;
						}
					
						keepLen -= 2;
						
						for(int i=0;i<keepLen;i++)
						{
							Long timecode = this.videoCodecConfigs.firstKey();
							this.videoCodecConfigs.remove(timecode);
							
							if (this.videoCodecConfigs.size()<=0)
								break;
						}
						
						this.videoCodecConfigCount = this.videoCodecConfigs.size();
					}
				}
			}
			catch(Exception e)
			{
				WMSLogger ml = WMSLoggerFactory.getLogger(null);
				ml.error(Base64.substring("",37*41)+e.toString());
			}
		}
	}

	/**
	 * Does nothing; trimming happens inside doFlush through the list version.
	 */
	public void trim() 
	{
	}
	
	public int getMaximumLiveLatency()
	{
		return maxLiveLatency;
	}
	
	/**
	 * Takes effect at the next trim, for both the cutoff and the packet cap.
	 */
	public void setMaximumLiveLatency(int maximumLiveLatency)
	{
		this.maxLiveLatency = maximumLiveLatency;
	}
	
	public int getSrc()
	{
		return src;
	}
	
	public void setSrc(int src)
	{
		this.src = src;
	}

	/**
	 * Only the transcoder runner receives shutdown.
	 */
	public void shutdown()
	{
		if (transcoderRunner!=null)
			transcoderRunner.shutdown();
	}
	
	/**
	 * Closes the transcoder runner, forces a final flush, then clears every queue, list, config
	 * map and counter, including packetSeq and flushSeq. Codec ids, need-info flags, runners and
	 * the license state are kept.
	 */
	public void close()
	{
		if (transcoderRunner!=null)
			transcoderRunner.close();

		// The final flush publishes queued packets and notifies players before the lists below are
		// replaced with empty ones.
		checkFlush(0, true);

		packetList.set(new ArrayList());
		packetListHistory.set(new ArrayList());
		
		lastKeyFrame.set(null);
		metadataPacket.set(null);
		
		videoCodecConfigs.clear();
		videoCodecConfigCount = 0;
		lastVideoCodecConfig.set(null);
		
		audioCodecConfigs.clear();
		audioCodecConfigCount = 0;
		lastAudioCodecConfig.set(null);
		
		pendingKeyFrame = null;
		
		packets.clear();
		
		packetSeq = 0;
		flushSeq = 0;
		
		lastReceivedAudioTC = -1;
		lastReceivedVideoTC = -1;
		lastReceivedDataTC = -1;
		
		lastSentAudioTC = -1;
		lastSentVideoTC = -1;
		lastSentDataTC = -1;
		
		lastFlushAudioTC = -1;
		lastFlushVideoTC = -1;
		lastFlushDataTC = -1;
		
		suppressVideo = false;
		resumeVideo = false;

		baseMaxTimecode = -1;
		baseFlushTimecode = -1;
		lastFlushTime = -1;		
		lastNotifyTime = -1;
		
		maxTimecodeSeen = -1;
		lastFlushTimecode = -1;
		
		this.timecodeOffset = 0;
		
		maxTimecode.set(-1);
		maxTimecodeSeq.set(-1);
		
		trimCount = 0;
		trimmed = false;
		
		if (this.timecodeDebug!=null)
			this.timecodeDebug = new PacketTimecodeDebug();
	}
	
	public long getMaxTimecode() {
		return maxTimecode.get();
	}
	
	public long getTimecodeOffset() {
		return this.timecodeOffset;
	}
	
	/**
	 * Puts the highest received timecode, clamped to 0, into a global log value. A value that is
	 * already set is never overwritten.
	 */
	public void updateLoggingValues()
	{
		long tc = lastReceivedAudioTC;
		tc = Math.max(tc, lastReceivedVideoTC);
		tc = Math.max(tc, lastReceivedDataTC);
		if (tc < 0)
			tc = 0;
		
		if (!WMSLoggerFactory.isGlobalLogValueSet(Base64.substring("",9*31)))
			WMSLoggerFactory.putGlobalLogValue(Base64.substring("",33*37), new Long(tc));
	}
	
	public long getLastReceivedAudioTC() {
		return lastReceivedAudioTC;
	}

	public long getLastReceivedVideoTC() {
		return this.lastReceivedVideoTC;
	}
	
	public long getLastReceivedDataTC() {
		return this.lastReceivedDataTC;
	}

	public long getLastSentAudioTC() {
		return lastSentAudioTC;
	}

	public long getLastSentVideoTC() {
		return this.lastSentVideoTC;
	}
	
	public long getLastSentDataTC() {
		return this.lastSentDataTC;
	}
	
	public long getLastFlushAudioTC() {
		return lastFlushAudioTC;
	}

	public long getLastFlushVideoTC() {
		return lastFlushVideoTC;
	}	
	
	public long getLastFlushDataTC() {
		return lastFlushDataTC;
	}
	
	/**
	 * The last flush marks: timecode from checkFlush and the real-time mark in wall-clock ms.
	 */
	public long getLastFlushTimecode()
	{
		return lastFlushTimecode;
	}
	
	public long getLastFlushRTTimecode()
	{
		return lastFlushRealTime;
	}	
	
	/**
	 * Returns lastFlushTime; the methods above do not assign it except to reset it to -1.
	 */
	public long getLastFlushTime()
	{
		return lastFlushTime;
	}
	
	/**
	 * Returns the config at the timecode, else the nearest earlier one, else the earliest entry. A
	 * null marker can be the answer. Example: keys {1000, 5000} give 5000 for 5000, 1000 for 3000,
	 * and 1000 for 500.
	 */
	public AMFPacket getAudioCodecConfigPacket(long timecode)
	{
		AMFPacket configPacket = null;
		Long key = new Long(timecode);
		synchronized(audioCodecConfigs)
		{
			if (audioCodecConfigs.size()>0)
			{
				SortedMap ts = audioCodecConfigs.tailMap(key);
				if (ts.size()>0 && ((Long)ts.firstKey()).longValue()==timecode)
				{
					Long firstKey = (Long)ts.firstKey();
					configPacket = (AMFPacket)ts.get(firstKey);
				}
				else
				{
					SortedMap hs = audioCodecConfigs.headMap(key);
					if (hs.size()>0)
						configPacket = (AMFPacket)hs.get(hs.lastKey());
					else
						configPacket = audioCodecConfigs.get(audioCodecConfigs.firstKey());
				}
			}
		}
		return configPacket;
	}

	/**
	 * Records a config packet from outside at the timecode, replacing any entry at that timecode,
	 * and makes it the latest config.
	 */
	public void addAudioCodecConfigPacket(long timecode, AMFPacket packet)
	{
		synchronized(audioCodecConfigs)
		{
			audioCodecConfigs.put(new Long(timecode), packet);
			lastAudioCodecConfig.set(packet);
			audioCodecConfigCount = audioCodecConfigs.size();
		}
	}

	/**
	 * Length-field size in AVC units, read from the AVCC in the config packet in force at the
	 * timecode. It is 4 when there is no config, the config is too short, or decoding returns
	 * null.
	 */
	public int getNALUnitSizeLength(long timecode)
	{
		int nalUnitLen = 4;
		
		AMFPacket videoConfigPacket = getVideoCodecConfigPacket(timecode);
		if (videoConfigPacket!=null)
		{
			byte [] cdata = videoConfigPacket.getData();
			int clen = videoConfigPacket.getSize();
			if (cdata != null && clen > 5)
			{
				H264CodecConfigInfo configInfo = H264Utils.decodeAVCC(cdata, 5);
				if (configInfo != null)
				{
					nalUnitLen = configInfo.nalUnitLen;
				}
			}			
		}
		
		return nalUnitLen;
	}

	/**
	 * Same lookup as the audio version: exact match, nearest earlier entry, or the earliest entry.
	 */
	public AMFPacket getVideoCodecConfigPacket(long timecode)
	{
		AMFPacket configPacket = null;
		Long key = new Long(timecode);
		synchronized(videoCodecConfigs)
		{
			if (videoCodecConfigs.size()>0)
			{
				SortedMap ts = videoCodecConfigs.tailMap(key);
				if (ts.size()>0 && ((Long)ts.firstKey()).longValue()==timecode)
				{
					Long firstKey = (Long)ts.firstKey();
					configPacket = (AMFPacket)ts.get(firstKey);
				}
				else
				{
					SortedMap hs = videoCodecConfigs.headMap(key);
					if (hs.size()>0)
						configPacket = (AMFPacket)hs.get(hs.lastKey());
					else
						configPacket = videoCodecConfigs.get(videoCodecConfigs.firstKey());
				}
			}
		}
		return configPacket;
	}

	/**
	 * Records a video config packet from outside, replacing any entry at that timecode.
	 */
	public void addVideoCodecConfigPacket(long timecode, AMFPacket packet)
	{
		synchronized(videoCodecConfigs)
		{
			videoCodecConfigs.put(new Long(timecode), packet);
			lastVideoCodecConfig.set(packet);
			videoCodecConfigCount = videoCodecConfigs.size();
		}		
	}
	
	  /**
	   * Gives a starting player the latest merged metadata by adding it to its list; nothing is
	   * added when no metadata has arrived.
	   */
	  public void onStreamStart(List dataPacketList, long firstKeyVideoTC)
	  {
		  AMFPacket metaData = metadataPacket.get();
		  if (metaData!=null)
			  dataPacketList.add(metaData);
	  }
	  
	  /**
	   * Forces a flush only when unsorted packets are queued. With sorting on, packets stays empty
	   * and this does nothing.
	   */
	  public void flush()
	  {
		  if (this.packets.size()>0)
			  checkFlush(0, true);
	  }

	  /**
	   * Looks up the packetizer for this stream name in the stream set, passing false as the last
	   * argument.
	   */
	  public ILiveStreamPacketizer getLiveStreamPacketizer(String packetizerName) {
		    return mediaStream.getStreams().getLiveStreamPacketizer(mediaStream.getName(), packetizerName, false);
		}  

		/**
		 * Runs on the vhost thread pool. For each queued token it calls doIdle on every player
		 * client of the stream and every playing RTP session with the same stream name.
		 */
		class ThreadedNotify implements Runnable
		{
			private IMediaStream mediaStream = null;
			private IApplicationInstance appInstance = null;
			/**
			 * Read and changed only under its own monitor; processingCompleted is guarded by the
			 * same lock.
			 */
			public List	notifyQueue = new ArrayList();
			public boolean	processingCompleted				= true;
		
			ThreadedNotify(IMediaStream mediaStream)
			{
				this.mediaStream = mediaStream;
				appInstance = this.mediaStream.getStreams().getAppInstance();					
			}
			
			public void run()
			{
				while(true)
				{
					// Taking a token and marking completion share one lock with queueNotify, so a
					// token queued while the worker stops is never missed.
					synchronized(notifyQueue)
					{
						if (notifyQueue.size()==0)
						{
							processingCompleted = true;
							break;
						}
						notifyQueue.remove(0);
					}
					
					// Players are found by stream name on each pass, so players that joined after
					// the flush are woken as well.
					List players = appInstance.getPlayStreamsByName(mediaStream.getName());
					if (players != null)
					{
						Iterator i = players.iterator();
						while(i.hasNext())
						{
							IMediaStream ps = (IMediaStream) i.next();
							Client client = (Client) ps.getClient();
							client.doIdle();
						}
					}
					
					// Only sessions whose RTSP stream is in play mode and has the same name are
					// woken.
					List rtpSessions = appInstance.getRTPSessions();
					if (rtpSessions.size()>0)
					{
						String streamName = mediaStream.getName();
						Iterator sessIter = rtpSessions.iterator();
						while(sessIter.hasNext())
						{
							RTPSession rtpSession = (RTPSession)sessIter.next();
							RTPStream videoStream = rtpSession.getRTSPStream();
							if (videoStream!=null && videoStream.isModePlay())
							{
								String vStream = videoStream.getStreamName();
								if (vStream!=null && vStream.equals(streamName))
								{
									rtpSession.doIdle();
								}
							}
						}
					}
				}
				
			}
		}	

		/**
		 * Reads under the same monitor addVideoData holds when it writes the id.
		 */
		public int getVideoCodecId()
		{
			synchronized(videoCodecConfigs) 
			{
				return videoCodecId;
			}
		}

		public int getAudioCodecId() 
		{
			synchronized(audioCodecConfigs) 
			{
				return audioCodecId;
			}
		}

		public void setVideoCodecId(int videoCodecId)
		{
			synchronized(audioCodecConfigs) 
			{
				this.videoCodecId = videoCodecId;
			}
		}

		public void setAudioCodecId(int audioCodecId)
		{
			synchronized(audioCodecConfigs) 
			{
				this.audioCodecId = audioCodecId;
			}
		}
		
		/**
		 * Reports whether requested AAC or H.264 has a codec id and, for those codecs, at least
		 * one config entry. Example: AAC requested with id -1 is not ready, while id 2 is ready
		 * without a config.
		 */
		public boolean isPublishStreamReady(boolean isAACAudio, boolean isH264Video)
		{
			boolean ready = true;
			if (isAACAudio)
			{
				int aCodecId = getAudioCodecId();
				if (aCodecId != -1)
				{
					// AAC needs a codec config packet
					if (aCodecId == 10)
					{
						int aCodecConfigCnt = 0;
						synchronized(audioCodecConfigs)
						{
							aCodecConfigCnt = audioCodecConfigs.size();
						}
						// Any entry counts, including a null marker left by a codec change.
						if (aCodecConfigCnt <= 0)
							ready = false;
					}
				}
				else
				{
					ready = false;
				}
			}

			if (isH264Video)
			{
				int vCodecId = getVideoCodecId();
				if (vCodecId != -1)
				{
					// H.264 needs a codec config packet
					if (vCodecId == 7)
					{
						int vCodecConfigCnt = 0;
						synchronized(videoCodecConfigs)
						{
							vCodecConfigCnt = videoCodecConfigs.size();
						}
						if (vCodecConfigCnt <= 0)
							ready = false;
					}
				}
				else
				{
					ready = false;
				}
			}

			return ready;
		}
		
		public int getMaximumPacketsPerSecond()
		{
			return maxPacketsPerSecond;
		}
		
		/**
		 * Changes the packet cap used by the next deeper trim pass. Example: 50 per second with
		 * 8000 ms gives 400; 0 or below turns the cap off.
		 */
		public void setMaximumPacketsPerSecond(int maximumPacketsPerSecond)
		{
			this.maxPacketsPerSecond = maximumPacketsPerSecond;
		}
}
